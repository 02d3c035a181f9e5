package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Cast key generation.
 * 
 * 
 */
public class CastKeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for Cast key generation.
   */
  protected String getAlgorithmName()
  {
    return "CAST";
  }

  /**
   * Get the mechanism code for Cast key generation.
   */
  protected Mechanism getMechanism()
  {
    // isSupportedBy checks this mechanism, with parameters cleared, for the generate feature on
    // the token.
    return Mechanism.CAST_KEY_GEN;
  }
}
