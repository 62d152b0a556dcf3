/*
 * Sets up the shared RSA code for 4096-bit keys with OAEP padding whose digest is left to provider
 * defaults.
 */
package de.elbetec.libs.encryption.asymmetric.instance;

@Deprecated
public class OaepPaddingAsymmetricEncryption extends AbstractAsymmetricEncryption {
  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getTransformation() {
    return "RSA/ECB/OAEPPadding";
  }

  @Override
  public int getKeySize() {
    return 4096;
  }
}
