package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for GenericSecret key generation.
 * 
 * 
 */
public class GenericSecretKeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for GenericSecret key generation.
   */
  protected String getAlgorithmName()
  {
    // The global key handler looks up its key template by this name, so it must match that name
    // exactly.
    return "GenericSecret";
  }

  /**
   * Get the mechanism code for GenericSecret key generation.
   */
  protected Mechanism getMechanism()
  {
    return Mechanism.GENERIC_SECRET_KEY_GEN;
  }
}
