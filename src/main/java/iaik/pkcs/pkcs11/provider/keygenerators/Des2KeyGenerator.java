package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Des2 key generation.
 * 
 * 
 */
public class Des2KeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for Des2 key generation.
   */
  protected String getAlgorithmName()
  {
    return "DES2";
  }

  /**
   * Get the mechanism code for Des2 key generation.
   */
  protected Mechanism getMechanism()
  {
    // isSupportedBy checks this mechanism, with parameters cleared, for the generate feature on
    // the token.
    return Mechanism.DES2_KEY_GEN;
  }
}
