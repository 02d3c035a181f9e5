package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Md2 key derivation.
 * 
 * 
 */
public class Md2KeyDerivation extends PKCS11KeyDerivation
{

  /**
   * Get the algorithm name for Md2 key derivation.
   */
  protected String getAlgorithmName()
  {
    return "MD2Derivation";
  }

  /**
   * Get the mechanism code for Md2 key derivation.
   */
  protected Mechanism getMechanism()
  {
    // Passed to deriveKey together with the base key and template from the derivation spec.
    return Mechanism.MD2_KEY_DERIVATION;
  }
}
