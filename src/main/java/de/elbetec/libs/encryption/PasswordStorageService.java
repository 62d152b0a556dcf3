/*
 * Stores byte values under string identifiers in a private SharedPreferences file, through one of
 * two interchangeable helpers chosen at construction. The constructor first tries the SDK18
 * helper, which makes sure an RSA key pair exists in the Android Keystore and writes each value
 * RSA-encrypted and Base64-encoded; if its init returns false or throws, it switches to the SDK16
 * helper, which writes the Base64 of the raw bytes. Both helpers open the same preferences file
 * name in init, which must run before any other call. The public methods only delegate, and the
 * string variants convert through UTF-8.
 */
package de.elbetec.libs.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PasswordStorageService {
  private static final String       TAG                = "ks:";


  private PasswordStorageImpl passwordStorage;


  public static class PasswordStorageHelper_SDK18 implements PasswordStorageImpl {
    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String RSA_ECB_PKCS1_PADDING              = "RSA/ECB/PKCS1Padding";
    private static final String KEY_ALGORITHM_RSA                  = "RSA";

    private String alias = null;

    /**
     * Assigned in init; every other method of this helper expects init to have run.
     */
    private SharedPreferences preferences;

    private PasswordStorageHelper_SDK18() {

    }

    /**
     * A null input means there is no stored entry and yields null before the key is used.
     */
    private static byte[] decrypt(final PrivateKey pkey, final String encrypted)
        throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      if (encrypted == null) {
        return null;
      }
      byte[]  ciphertext = Base64.decode(encrypted, Base64.DEFAULT);
      Cipher  ciph       = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
      ciph.init(Cipher.DECRYPT_MODE, pkey);
      return ciph.doFinal(ciphertext);
    }

    /**
     * A single doFinal under PKCS#1 v1.5 padding limits the plaintext to the key size in bytes
     * minus 11; longer data throws IllegalBlockSizeException, which setData logs.
     */
    private static String encrypt(final PublicKey pkey,
                                  final byte[] plainText)
        throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, BadPaddingException,
        IllegalBlockSizeException {
      Cipher  ciph       = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
      ciph.init(Cipher.ENCRYPT_MODE, pkey);
      return Base64.encodeToString(ciph.doFinal(plainText), Base64.DEFAULT);
    }

    /**
     * Loads the keystore on each call. An absent identifier yields null, and any key or cipher
     * error is logged and also yields null, so callers cannot tell a missing entry from a failed
     * decryption.
     */
    @Override
    public byte[] getData(String identifier) {
      try {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        ks.load(null);
        PrivateKey privateKey = (PrivateKey)ks.getKey(alias, null);
        String encrypted =preferences.getString(identifier, null);
        byte[] decrypted = decrypt(privateKey, encrypted);
        return decrypted;
      } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException |
          UnrecoverableEntryException | InvalidKeyException | NoSuchPaddingException |
          IllegalBlockSizeException | BadPaddingException e) {
        Log.e(TAG, "error by reading key " + identifier + " " + e.getMessage());
        return null;
      }
    }

    /**
     * Encrypts with the certificate's public key and writes asynchronously through apply; when no
     * certificate exists under the alias the call returns without storing or logging anything.
     */
    @Override
    public void setData(String identifier, byte[] data) {
      try {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        ks.load(null);
        if (ks.getCertificate(alias) == null) {
          return;
        }
        PublicKey publicKey = ks.getCertificate(alias).getPublicKey();
        if (publicKey == null) {
          return;
        }
        String encrypted = encrypt(publicKey, data);
        SharedPreferences.Editor editr = preferences.edit();
        editr.putString(identifier, encrypted);
        editr.apply();
      } catch (NoSuchAlgorithmException |  InvalidKeyException |
          NoSuchPaddingException | IllegalBlockSizeException |
          BadPaddingException |
          KeyStoreException | CertificateException | IOException e) {

        Log.e(TAG, "error by creating key " + identifier + " " + e.getMessage());
        e.printStackTrace();
      }
    }

    /**
     * Returns true at once when a private key and a certificate with a public key already exist,
     * so the pair is generated only once per alias; any exception during that lookup returns
     * false, which makes the constructor fall back to the SDK16 helper.
     */
    @Override
    public boolean init(Context context) {
      preferences = context.getSharedPreferences("settng", Context.MODE_PRIVATE);
      alias = "ki";
      KeyStore ks;
      try {
        ks = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        ks.load(null);
        PrivateKey prk = (PrivateKey) ks.getKey(alias, null);
        if (prk != null && ks.getCertificate(alias) != null && ks.getCertificate(alias).getPublicKey() != null) {
          return true;
        }
      } catch (Exception e) {
        return false;
      }


      GregorianCalendar start = new GregorianCalendar();
      GregorianCalendar end   = new GregorianCalendar();
      end.add(Calendar.YEAR, 20);
      KeyGenParameterSpec.Builder      builder = new KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_DECRYPT);
      // The pair is limited to decryption with PKCS#1 padding, matching the cipher used in
      // decrypt.
      KeyGenParameterSpec spec = builder
          .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
          .build();
      try {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        kpg.initialize(spec);
        kpg.generateKeyPair();
      } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
        // A failed generation removes any partial entry under the alias and execution continues;
        // if the lookup below then finds no key, key.getAlgorithm() throws a NullPointerException
        // that this method does not catch, and the constructor turns it into the fallback.
        try {
          ks.deleteEntry(alias);
        } catch(Exception ee){}
      }

      // Only logs whether the key lives in secure hardware; a failure here is ignored and init
      // still returns true.
      try {
        PrivateKey key = (PrivateKey) ks.getKey(alias, null);

        KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
        KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
        Log.d(TAG, "Hardware-Backed Keystore Supported: " + keyInfo.isInsideSecureHardware());

      }  catch (KeyStoreException |  NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeySpecException | NoSuchProviderException e) {

      }
      return true;
    }

    /**
     * Removes only the stored value; the keystore key pair stays.
     */
    @Override
    public void remove(String identifier) {
      SharedPreferences.Editor ed = preferences.edit();
      ed.remove(identifier);
      ed.apply();
    }

    /**
     * Clears every entry in the preferences file but leaves the keystore key in place.
     */
    @Override
    public void removeAllKeys() {
      SharedPreferences.Editor ed = preferences.edit();
      ed.clear();
      ed.apply();
    }
  }

  /**
   * Fallback that keeps values only Base64-encoded, without encryption, in the same preferences
   * file.
   */
  public static class PasswordStorageHelper_SDK16 implements PasswordStorageImpl {

    private SharedPreferences preferences;

    private PasswordStorageHelper_SDK16() {
    }

    /**
     * Null data is ignored, leaving any earlier value for the identifier in place.
     */
    @Override
    public void setData(String identifier, byte[] data) {
      if (data == null) {
        return;
      }
      SharedPreferences.Editor editr = preferences.edit();
      editr.putString(identifier, Base64.encodeToString(data, Base64.DEFAULT));
      editr.apply();
    }

    /**
     * Null when the identifier has no entry.
     */
    @Override
    public byte[] getData(String identifier) {
      String enc = preferences.getString(identifier, null);
      if (enc == null) {
        return null;
      }
      return Base64.decode(enc, Base64.DEFAULT);
    }

    /**
     * Always returns true, so the constructor's fallback never needs a further fallback.
     */
    @Override
    public boolean init(Context context) {
      preferences = context.getSharedPreferences("settng", Context.MODE_PRIVATE);
      return true;
    }

    @Override
    public void remove(String identifier) {
      SharedPreferences.Editor ed = preferences.edit();
      ed.remove(identifier);
      ed.apply();
    }

    @Override
    public void removeAllKeys() {
      SharedPreferences.Editor ed = preferences.edit();
      ed.clear();
      ed.apply();
    }
  }

  public void setData(String identifier, byte[] data) {
    passwordStorage.setData(identifier,data);
  }

  /**
   * A null string throws NullPointerException from getBytes.
   */
  public void setData(String identifier, String strData) {
    passwordStorage.setData(identifier, strData.getBytes(StandardCharsets.UTF_8));
  }

  public interface PasswordStorageImpl {
    void   setData(String identifier, byte[] data);
    byte[] getData(String identifier);
    boolean init(Context context);
    void remove(String identifier);
    void removeAllKeys();
  }

  /**
   * Exceptions from the SDK18 init are logged and handled like a false result; the SDK16 init's
   * return value is not checked.
   */
  public PasswordStorageService(Context context) {
    passwordStorage = new PasswordStorageHelper_SDK18();

    boolean inited = false;
    try {
      inited = passwordStorage.init(context);
    } catch (Exception e) {
      Log.e(TAG, "PasswordStorage initialisation error:" + e.getMessage(), e);
      inited = false;
    }

    if (!inited) {
      if (passwordStorage instanceof PasswordStorageHelper_SDK18) {
        passwordStorage =  new PasswordStorageHelper_SDK16();
        passwordStorage.init(context);
      }
    }
  }

  public byte[] getData(String identifier) {
    return passwordStorage.getData(identifier);
  }

  /**
   * Null whenever the helper returns null, whether for a missing entry or a failed read.
   */
  public String getDataAsString(String identifier){
    byte[] b = getData(identifier);
    if (b != null){
      return new String(b, StandardCharsets.UTF_8);
    }
    return null;
  }

  public void remove(String identifier) {
    passwordStorage.remove(identifier);
  }

  public void removeAllKeys() {
    passwordStorage.removeAllKeys();
  }

}
