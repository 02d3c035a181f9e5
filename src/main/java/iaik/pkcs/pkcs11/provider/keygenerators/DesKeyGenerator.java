package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Des key generation.
 * 
 * 
 */
public class DesKeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for Des key generation.
   */
  protected String getAlgorithmName()
  {
    return "DES";
  }

  /**
   * Get the mechanism code for Des key generation.
   */
  protected Mechanism getMechanism()
  {
    // isSupportedBy checks this mechanism, with parameters cleared, for the generate feature on
    // the token.
    return Mechanism.DES_KEY_GEN;
  }
}
