/*
 * Sets up 4096-bit RSA with OAEP over SHA-256 and MGF1, allowing at most 446 plaintext bytes per
 * call.
 */
package de.elbetec.libs.encryption.asymmetric.instance;

public class WebCompatibleAsymmetricEncryption extends AbstractAsymmetricEncryption {
  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getTransformation() {
    return "RSA/NONE/OAEPWithSHA-256AndMGF1Padding";
  }

  @Override
  public int getKeySize() {
    return 4096;
  }
}
