package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Raw RSA engine using the X9.31 mechanism. Software delegation looks up an engine under the
 * algorithm name below.
 */
public class RsaX931Signature extends PKCS11BufferingSignature {
  // this is "pseudo algorithm" name used by IAIK PKCS#11 provider
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX931";

  /**
   * Get the name of this signature engine.
   * 
   * @return the name of this signature engine.
   */
  protected String getAlgorithmName() {
    // Also passed to the global key handler and used to request the delegate signature engine, so
    // it must match the delegate provider's name.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * Get the Mechanism of this signature engine.
   * 
   * @return the Mechanism of this signature engine.
   */
  protected Mechanism getMechanism() {
    // Token mechanism used for both sign and verify, and for checking whether a token supports
    // this engine.
    return Mechanism.RSA_X9_31;
  }
}
