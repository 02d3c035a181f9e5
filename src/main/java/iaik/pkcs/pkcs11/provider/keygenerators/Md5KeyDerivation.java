package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Md5 key derivation.
 * 
 * 
 */
public class Md5KeyDerivation extends PKCS11KeyDerivation
{

  /**
   * Get the algorithm name for Md5 key derivation.
   */
  protected String getAlgorithmName()
  {
    return "MD5Derivation";
  }

  /**
   * Get the mechanism code for Md5 key derivation.
   */
  protected Mechanism getMechanism()
  {
    // Passed to deriveKey together with the base key and template from the derivation spec.
    return Mechanism.MD5_KEY_DERIVATION;
  }
}
