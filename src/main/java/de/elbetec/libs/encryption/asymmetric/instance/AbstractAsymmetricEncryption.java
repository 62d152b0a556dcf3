/*
 * Implements those operations on the JCA, taking the algorithm name, transformation and key size
 * from subclasses. Each call builds its own KeyPairGenerator, Cipher or KeyFactory, so instances
 * hold no state. Private keys are exported as the inner PKCS#1 RSAPrivateKey DER and imported by
 * parsing it into an RSAPrivateCrtKeySpec. Public keys travel as X.509 SubjectPublicKeyInfo bytes.
 * Errors are printed or logged and give null.
 */
package de.elbetec.libs.encryption.asymmetric.instance;

import android.util.Log;

import de.elbetec.libs.encryption.SymmetricEncryption;
import de.elbetec.libs.encryption.asymmetric.AsymmetricEncryption;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.pkcs.RSAPrivateKey;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;

public abstract class AbstractAsymmetricEncryption implements AsymmetricEncryption {

  public abstract String getAlgorithm();

  public abstract String getTransformation();

  public abstract int getKeySize();

  @Override
  public KeyPair generateKeyPair() {
    try {
      // An unsupported algorithm or key size gives null.
      KeyPairGenerator generator = KeyPairGenerator.getInstance(getAlgorithm());
      generator.initialize(getKeySize());
      KeyPair keyPair = generator.generateKeyPair();
      return keyPair;
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    return null;
  }

  @Override
  public byte[] encrypt(byte[] data, PublicKey publicKey) {
    try {
      // A new Cipher per call shares no state between calls. Data too long for one RSA block under
      // the padding makes doFinal throw, which gives null.
      Cipher cipher = getCipher();
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      byte[] encrypted = cipher.doFinal(data);
      return encrypted;
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    return null;
  }

  @Override
  public byte[] decrypt(byte[] data, PrivateKey privateKey) {
    try {
      Cipher cipher = getCipher();
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      byte[] decrypted = cipher.doFinal(data);
      return decrypted;
    } catch (Throwable throwable) {
      Log.e("enc:", "cannot decrypt: "+throwable.getMessage());
    }

    return null;
  }

  /**
   * Takes the ciphertext as Base64 text.
   */
  public byte[] decrypt(String data, PrivateKey privateKey) {
    return decrypt(SymmetricEncryption.base642byte(data), privateKey);
  }


  private Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    return Cipher.getInstance(getTransformation());
  }

  @Override
  public PrivateKey importPrivate(byte[] privateKey) {
    try {
      // The factory is fixed to RSA, matching the RSA-only parsing in getRSAKeySpec.
      KeyFactory factory = KeyFactory.getInstance("RSA");

      KeySpec keySpec = getRSAKeySpec(privateKey);
      PrivateKey privateKeyKey = factory.generatePrivate(keySpec);
      return privateKeyKey;
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    return null;
  }



  @Override
  public PublicKey importPublic(byte[] publicKey) {
    try {
      KeyFactory factory = KeyFactory.getInstance(getAlgorithm());

      KeySpec keySpec = getX509KeySpec(publicKey);
      PublicKey publicKeyKey = factory.generatePublic(keySpec);
      return publicKeyKey;
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    return null;
  }

  /**
   * Strips the PEM header, footer and outer whitespace, then decodes the Base64 body as X.509 key
   * bytes.
   */
  public PublicKey importPublic(String pemString) {
    pemString = pemString.replace("-----BEGIN PUBLIC KEY-----", "");
    pemString = pemString.replace("-----END PUBLIC KEY-----", "");
    pemString = pemString.trim();

    byte[] data = SymmetricEncryption.base642byte(pemString);


    return importPublic(data);
  }


  /**
   * getEncoded gives PKCS#8 bytes; unwrapping PrivateKeyInfo leaves the PKCS#1 DER that
   * importPrivate reads back.
   */
  @Override
  public byte[] exportKeyBytes(PrivateKey privateKey) {
    try {
      RSAPrivateKey rsaKey = RSAPrivateKey.getInstance(
          PrivateKeyInfo.getInstance(privateKey.getEncoded()).parsePrivateKey());
      return rsaKey.getEncoded();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    return null;
  }

  /**
   * Returns the X.509 SubjectPublicKeyInfo bytes that importPublic(byte[]) accepts.
   */
  @Override
  public byte[] exportKeyBytes(PublicKey key) {

    return key.getEncoded();

  }


  private static RSAPrivateCrtKeySpec getKeySpec(String privateKey) throws IOException {
    byte[] data = SymmetricEncryption.base642byte(privateKey);
    return getRSAKeySpec(data);
  }

  private static X509EncodedKeySpec getX509KeySpec(byte[] data) {
    X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
    return spec;
  }

  /**
   * Reads the sequence fields in PKCS#1 order: version, modulus, the public and private exponents,
   * both primes, both CRT exponents and the coefficient. Input that is not a sequence throws
   * IOException.
   */
  private static RSAPrivateCrtKeySpec getRSAKeySpec(byte[] keyBytes) throws IOException {
    //
    // get the sequence
    //
    Asn1Object sequence = new DerParser(keyBytes).read();
    // 16: DER sequence tag
    if (sequence.getType() != 16) {
      throw new IOException("Invalid DER: not a sequence");
    }

    // Parse inside the sequence
    DerParser parser = sequence.getParser();
    parser.read(); // Skip version
    BigInteger modulus = parser.read().getInteger();
    BigInteger publicExp = parser.read().getInteger();
    BigInteger privateExp = parser.read().getInteger();
    BigInteger prime1 = parser.read().getInteger();
    BigInteger prime2 = parser.read().getInteger();
    BigInteger exp1 = parser.read().getInteger();
    BigInteger exp2 = parser.read().getInteger();
    BigInteger crtCoef = parser.read().getInteger();

    return new RSAPrivateCrtKeySpec(modulus, publicExp, privateExp, prime1, prime2, exp1, exp2, crtCoef);
  }
}
