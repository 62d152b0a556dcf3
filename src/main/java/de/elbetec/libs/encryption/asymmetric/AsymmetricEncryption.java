/*
 * Declares public-key operations: creating key pairs, encrypting with a public key, decrypting
 * with a private key, and converting keys to and from bytes.
 */
package de.elbetec.libs.encryption.asymmetric;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface AsymmetricEncryption {

  KeyPair generateKeyPair();

  byte[] encrypt(byte[] data, PublicKey publicKey);

  byte[] decrypt(byte[] data, PrivateKey privateKey);

  PrivateKey importPrivate(byte[] privateKey);

  PublicKey importPublic(byte[] publicKey);

  byte[] exportKeyBytes(PrivateKey privateKey);

  byte[] exportKeyBytes(PublicKey key);

}
