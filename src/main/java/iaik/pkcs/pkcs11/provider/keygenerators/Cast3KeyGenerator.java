package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Cast3 key generation.
 * 
 * 
 */
public class Cast3KeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for Cast3 key generation.
   */
  protected String getAlgorithmName()
  {
    // The global key handler looks up its key template by this name, so it must match that name.
    return "CAST3";
  }

  /**
   * Get the mechanism code for Cast3 key generation.
   */
  protected Mechanism getMechanism()
  {
    return Mechanism.CAST3_KEY_GEN;
  }
}
