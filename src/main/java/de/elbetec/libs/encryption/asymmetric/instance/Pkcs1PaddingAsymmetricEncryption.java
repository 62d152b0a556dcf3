/*
 * Sets up the shared RSA code for 4096-bit keys with PKCS#1 v1.5 padding, fitting at most 501
 * plaintext bytes.
 */
package de.elbetec.libs.encryption.asymmetric.instance;

@Deprecated
public class Pkcs1PaddingAsymmetricEncryption extends AbstractAsymmetricEncryption {

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getTransformation() {
    return "RSA/ECB/PKCS1Padding";
  }

  @Override
  public int getKeySize() {
    return 4096;
  }
}
