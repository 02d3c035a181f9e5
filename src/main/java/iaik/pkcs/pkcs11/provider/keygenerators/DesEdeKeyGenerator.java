package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for DesEde key generation.
 * 
 * 
 */
public class DesEdeKeyGenerator extends PKCS11KeyGenerator
{

  /**
   * Get the algorithm name for DesEde key generation.
   */
  protected String getAlgorithmName()
  {
    // The global key handler looks up its key template by this name, so it must match that name.
    return "DESede";
  }

  /**
   * Get the mechanism code for DesEde key generation.
   */
  protected Mechanism getMechanism()
  {
    return Mechanism.DES3_KEY_GEN;
  }
}
