/*
 * Encrypts and decrypts bytes, strings and streams with AES-GCM, using a random 12-byte IV and a
 * 128-bit tag, and adds Base64 and hex helpers, random key creation and PBKDF2-HMAC-SHA256 key
 * derivation. The combined and streamed forms put the 12 IV bytes first; decryptCombined,
 * decryptBase64, decryptHex and decryptStream split them off before decrypting. Most entry points
 * report failure as null or false rather than throwing. The only shared state is the lazily
 * created key behind generateKeyWithLock.
 */
package de.elbetec.libs.encryption;

import org.spongycastle.crypto.params.AEADParameters;

import org.spongycastle.crypto.params.KeyParameter;

import org.spongycastle.crypto.digests.SHA256Digest;

import org.spongycastle.crypto.engines.AESEngine;

import org.spongycastle.crypto.macs.HMac;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import android.util.Base64;
import android.util.Log;

import de.elbetec.libs.utils.ByteHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.InvalidCipherTextException;

public class SymmetricEncryption {


  private static final String TAG = "crypt:";

  public static EncryptResult encrypt(String message, byte[] key) {
    return encrypt(message.getBytes(StandardCharsets.UTF_8), key);
  }

  /**
   * A fresh IV per call makes equal inputs give different results. Any failure, such as a key that
   * is not 16, 24 or 32 bytes, is printed and gives null.
   */
  public static EncryptResult encrypt(byte[] message, byte[] key) {
    EncryptResult result = new EncryptResult();

    try {
      byte[] iv = generateRandomBytes(12);

      // 128-bit tag and empty associated data; decrypt must use the same values.
      AEADParameters parameters = new AEADParameters(
          new KeyParameter(key, 0, key.length), 128, iv, new byte[0]);

      GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
      cipher.init(true, parameters);

      //Encrypt Message
      byte[] cipherText = new byte[cipher.getOutputSize(message.length)];
      // getOutputSize adds the 16-byte tag, so a 5-byte message gets a 21-byte buffer.
      // processBytes writes the whole blocks that are ready, and doFinal writes the rest and the
      // tag from offset len.
      int len = cipher.processBytes(message, 0, message.length, cipherText, 0);
      cipher.doFinal(cipherText, len);

      result.iv = iv;
      result.cipher = cipherText;

      return result;

    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public static byte[] base642byte(String message) {
    return Base64.decode(message, Base64.DEFAULT);
  }

  /**
   * Base64.DEFAULT wraps long output in lines and ends it with a newline.
   */
  public static String byte2base64(byte[] in) {
    return Base64.encodeToString(in, Base64.DEFAULT);
  }

  private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

  public static String byte2hex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking undoes sign extension: byte -1 becomes 255, both nibbles are 15, and the output is
      // "FF".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * The cipher field already ends with the 16-byte tag; the getHeader methods render iv.
   */
  public static class EncryptResult {
    public byte[] iv;
    public byte[] cipher;

    public String getCipherAsHexString() {
      return byte2hex(cipher);
    }

    public String getCipherAsBase64String() {
      return byte2base64(cipher);
    }

    public String getHeaderAsHexString() {
      return byte2hex(iv);
    }

    public String getHeaderAsBase64String() {
      return byte2base64(iv);
    }

    /**
     * decryptCombined and the methods built on it expect the 12 IV bytes first, then the
     * ciphertext and tag.
     */
    public byte[] getCompound() {
      return ByteHelper.concatenate(iv, cipher);
    }

    public String getCompoundAsHexString() {
      return byte2hex(getCompound());
    }

    public String getCompoundAsBase64String() {
      return byte2base64(getCompound());
    }

  }

  public static class DecryptResult {
    public byte[] message;

    public String getMessageAsHexString() {
      return byte2hex(message);
    }

    public String getMessageAsUtf8String() {
      return new String(message, StandardCharsets.UTF_8);
    }
  }

  /**
   * A null or empty key gives null, and so does a tag mismatch. Errors from init or processBytes
   * reach the caller.
   */
  public static DecryptResult decrypt(byte[] cipher, byte[] iv, byte[] key) {

    if(key == null || key.length <= 0)
      return null;

    AEADParameters parameters = new AEADParameters(
        new KeyParameter(key, 0, key.length), 128, iv, new byte[0]);

    GCMBlockCipher gcmCipher = new GCMBlockCipher(new AESEngine());
    gcmCipher.init(false, parameters);

    //decrypt text

    byte[] decryptedText = new byte[gcmCipher.getOutputSize(cipher.length)];
    // getOutputSize subtracts the tag, so 21 input bytes give a 5-byte plaintext.
    int len = gcmCipher.processBytes(cipher, 0, cipher.length, decryptedText, 0);


    try{
      gcmCipher.doFinal(decryptedText, len);
    }catch (InvalidCipherTextException e){
      return null;
    }


    DecryptResult success = new DecryptResult();
    success.message = decryptedText;
    return success;
  }

  public static DecryptResult decryptBase64(String cipher, byte[] key) {
    return decryptCombined(base642byte(cipher), key);
  }

  /**
   * For a 33-byte input, bytes 0 to 11 become the IV and the other 21 go to decrypt. Input under
   * 12 bytes, or any exception, gives null.
   */
  public static DecryptResult decryptCombined(byte[] cipher, byte[] key) {

    try {

      if (cipher.length < 12)
        return null;

      byte[] iv = Arrays.copyOfRange(cipher, 0, 12);
      byte[] cip = Arrays.copyOfRange(cipher, 12, cipher.length);

      return decrypt(cip, iv, key);
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Any parsing or decryption exception gives null; isValidHexString can screen the input first.
   */
  public static DecryptResult decryptHex(String cipher, byte[] key) {
    try {
      return decryptCombined(hex2byte(cipher), key);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads the IV from the stream start, then decrypts the rest in chunks and writes plaintext as
   * the cipher releases it. The tag is checked only by doFinal after the loop, so written
   * plaintext comes before that check. On any exception the method logs and returns false. Neither
   * stream is closed.
   */
  public static boolean decryptStream(InputStream inputStream, OutputStream outputStream, byte[] key, int bufferSize) {
    try {

      //normal encryption
      GCMBlockCipher gcmCipher = new GCMBlockCipher(new AESEngine());

      //Buffered read
      InputStream in = new BufferedInputStream(inputStream, bufferSize);
      byte[] buffer = new byte[bufferSize];
      int len = in.read(buffer);
      byte[] iv = null;

      while (len != -1) {

        // If the first read gives fewer than 12 bytes, copyOfRange throws and the method returns
        // false.
        if (iv == null) {
          iv = Arrays.copyOfRange(buffer, 0, 12);
          Log.d(TAG, "read iv: " + byte2hex(iv) + " length: "+iv.length+" bytes");

          // buffer now holds only the bytes after the IV, and later reads fill this shorter array.
          buffer = Arrays.copyOfRange(buffer, 12, len);
          len = buffer.length;

          AEADParameters parameters = new AEADParameters(
              new KeyParameter(key, 0, key.length), 128,  iv, new byte[0]);
          gcmCipher.init(false, parameters);
        }

        // The output is sized down to a multiple of 16 bytes. For example, len 40 with nothing
        // buffered allows 32 bytes.
        byte[] cipherText = new byte[gcmCipher.getUpdateOutputSize(len)];
        int read = gcmCipher.processBytes(buffer, 0, len, cipherText, 0);

        // A chunk that completes no block outputs nothing; its bytes stay buffered in the cipher.
        if (read > 0) {
          outputStream.write(Arrays.copyOfRange(cipherText, 0, read));
        }

        len = in.read(buffer);
      }

      // getOutputSize(0) counts the buffered bytes minus the 16-byte tag. doFinal throws if the
      // tag does not match.
      byte[] cipherText = new byte[gcmCipher.getOutputSize(0)];
      gcmCipher.doFinal(cipherText, 0);
      outputStream.write(cipherText);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "cannot decrypt stream: " + e.getMessage());
    }

    return false;
  }

  /**
   * Writes the IV, then ciphertext per chunk, then the final bytes and tag, in the IV-first layout
   * that decryptStream reads. A 40-byte input gives 12 + 40 + 16 = 68 bytes. Errors are logged and
   * give false, and the streams stay open.
   */
  public static boolean encryptStream(InputStream inputStream, OutputStream outputStream, byte[] key, int bufferSize) {
    try {
      byte[] iv = generateRandomBytes(12);
      Log.d(TAG, "auto-generated iv: " + byte2hex(iv) + " length: "+iv.length);

      AEADParameters parameters = new AEADParameters(
          new KeyParameter(key, 0, key.length), 128,  iv, new byte[0]);

      //normal encryption
      GCMBlockCipher gcmCipher = new GCMBlockCipher(new AESEngine());
      gcmCipher.init(true, parameters);

      //Buffered read

      InputStream in = new BufferedInputStream(inputStream, bufferSize);
      byte[] buffer = new byte[bufferSize];
      outputStream.write(iv);

      int len = in.read(buffer);

      while (len != -1) {

        byte[] cipherText = new byte[gcmCipher.getUpdateOutputSize(len)];

        int read = gcmCipher.processBytes(buffer, 0, len, cipherText, 0);

        if (read > 0) {
          outputStream.write(cipherText);
        }
        len = in.read(buffer);
      }

      byte[] cipherText = new byte[gcmCipher.getOutputSize(0)];
      gcmCipher.doFinal(cipherText, 0);

      outputStream.write(cipherText);

      return true;
    } catch (Exception e) {
      Log.e(TAG, "cannot encrypt stream: " + e.getMessage());
    }

    return false;
  }

  /**
   * Generate New Secret
   *
   * @return New 256 bit long secret
   */
  public static byte[] generateKey() {
    return generateRandomBytes(32);
  }

  /**
   * Guards the one-time creation of generatedKey; keyGenerated is read and written only under the
   * lock.
   */
  private static final ReentrantLock lock = new ReentrantLock();
  private static volatile boolean keyGenerated = false;
  private static byte[] generatedKey = null;

  /**
   * The first call creates a 32-byte key, and every later call returns that same array, so a
   * change by one caller is seen by all.
   */
  public static byte[] generateKeyWithLock(){
    lock.lock();
    try{
      if (!keyGenerated) {
        generatedKey = generateRandomBytes(32);
        keyGenerated = true;
        return generatedKey;
      }else{
        return generatedKey;
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * A size the AES key generator rejects makes it throw. The catch then fills len bytes from
   * SecureRandom, so either way len random bytes come back.
   */
  public static byte[] generateRandomBytes(int len) {
    try {
      KeyGenerator keyGen = KeyGenerator.getInstance("AES");

      keyGen.init(len * 8);
      Key key1 = keyGen.generateKey();
      return key1.getEncoded();
    }catch (Exception e){
      SecureRandom random = new SecureRandom();
      byte random_bytes[] = new byte[len];
      random.nextBytes(random_bytes);
      Key key = new SecretKeySpec(random_bytes, "AES");
      return key.getEncoded();
    }
  }




  /**
   * Each character pair becomes one byte, high digit first: "1F" gives 1 * 16 + 15 = 31. An odd
   * length throws StringIndexOutOfBoundsException. A non-hex character makes Character.digit
   * return -1, which is added in without an error.
   */
  public static byte[] hex2byte(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
          + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Rejects null, empty, odd-length and non-hex strings, so a passing string parses fully in
   * hex2byte.
   */
  public static boolean isValidHexString(String hex){
    if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) {
      return false;
    }


    for (int i = 0; i < hex.length(); i++) {
      char c = hex.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
        return false;
      }
    }

    return true;
  }

  /**
   * The UTF-8 password is the HMAC key. Block i is U1 = HMAC(salt || i) XORed with each Uj =
   * HMAC(Uj-1), iterCount values in all. The blocks are joined and cut to dkLen, and a null salt
   * is left out.
   */
  public static byte[] pbkdf2SHA256(String password, byte[] salt, int dkLen, int iterCount) {

    // HMAC over SHA-256: 32 byte digest, 64 byte block
    SHA256Digest digest = new SHA256Digest();
    digest.reset();

    HMac hMac = new HMac(digest);

    byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
    int hLen = hMac.getMacSize();

    // Ceiling division: dkLen 40 with 32-byte blocks gives 2 blocks, of which 40 bytes are kept.
    int l = (dkLen + hLen - 1) / hLen;
    byte[] t = new byte[l * hLen];

    for (int i = 1; i <= l; i++) {

      byte[] iByte = new byte[4];
      iByte[0] = (byte) (i >>> 24);
      iByte[1] = (byte) (i >>> 16);
      iByte[2] = (byte) (i >>> 8);
      iByte[3] = (byte) (i);

      int idx = (i - 1) * hLen;

      int mLen = hMac.getMacSize();
      byte[] uByte = new byte[mLen];


      KeyParameter p = new KeyParameter(passwordBytes, 0, passwordBytes.length);




      hMac.init(p);
      if (salt != null) {
        hMac.update(salt, 0, salt.length);
      }

      hMac.update(iByte, 0, 4);

      hMac.doFinal(uByte, 0);

      System.arraycopy(uByte, 0, t, idx, mLen);

      // Zero is rejected only once a block is computed; a negative count skips the loop and acts
      // like 1.
      if (iterCount == 0) {
        throw new IllegalArgumentException("iteration count must be at least 1.");
      }

      for (int j = 1; j < iterCount; j++) {

        hMac.init(p);
        hMac.update(uByte, 0, mLen);

        hMac.doFinal(uByte, 0);
        for (int k = 0; k != mLen; k++) {
          t[k + idx] ^= uByte[k];
        }

      }

    }

    byte[] finalData = new byte[dkLen];
    System.arraycopy(t, 0, finalData, 0, dkLen);

    return finalData;
  }
}
