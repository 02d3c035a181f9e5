package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Idea key generation.
 * 
 * 
 */
public class IdeaKeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for Idea key generation.
   */
  protected String getAlgorithmName()
  {
    return "IDEA";
  }

  /**
   * Get the mechanism code for Idea key generation.
   */
  protected Mechanism getMechanism()
  {
    // isSupportedBy checks this mechanism, with parameters cleared, for the generate feature on
    // the token.
    return Mechanism.IDEA_KEY_GEN;
  }
}
