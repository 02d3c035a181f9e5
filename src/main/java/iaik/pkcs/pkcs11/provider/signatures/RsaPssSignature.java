package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Raw RSA-PSS engine. Its mechanism carries parameters, so it keeps its own mechanism instance
 * instead of returning a shared constant.
 */
public class RsaPssSignature extends PKCS11BufferingSignature {
  // this is "pseudo algorithm" name used by IAIK PKCS#11 provider
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAPSS";

  /**
   * This attribute holds the mechanism parameters for this mechanism.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;

  /**
   * This attribute holds the PKCS#11 mechanism for this signature engine.
   */
  protected Mechanism mechanism_;

  /**
   * Get the name of this signature engine.
   * 
   * @return the name of this signature engine.
   */
  protected String getAlgorithmName() {
    // Also the name used to request the software delegate, so it must match the delegate
    // provider's name.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * Get the Mechanism of this signature engine. If no parameters are set,
   * SHA-1 with MGF1 and a salt length of 20 is used.
   * 
   * @return the Mechanism of this signature engine.
   */
  protected Mechanism getMechanism() {
    if (this.mechanism_ == null) {
      // Cloned once so that setting parameters never changes the shared RSA_PKCS_PSS object.
      this.mechanism_ = (Mechanism) Mechanism.RSA_PKCS_PSS.clone();
    }

    // Reapplied on every call, so a spec set later takes effect at the next operation
    // initialization. An operation already started on the token keeps its old parameters.
    if (this.parametersSpec_ != null) {
      this.mechanism_.setParameters(this.parametersSpec_.getParameters());
    }

    if (this.mechanism_.getParameters() == null) {
      // Default is SHA-1 with MGF1-SHA1 and a salt of 20 bytes, the SHA-1 digest length. Once set,
      // these defaults stay on mechanism_ until a spec replaces them.
      RSAPkcsPssParameters pssParams = new RSAPkcsPssParameters(Mechanism.SHA_1, PKCS11Constants.CKG_MGF1_SHA1, 20L);
      this.mechanism_.setParameters(pssParams);
    }

    return this.mechanism_;
  }

  /**
   * Set the parameters for this mechanism. The given parameters are used by
   * getMechanism().
   * 
   * @param parametersSpec
   *          the parameters of this signature scheme.
   * @exception InvalidAlgorithmParameterException
   *              If the parameters are no instance of
   *              PKCS11SignatureParameterSpec.
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    // Only this spec type is accepted. The spec is just stored here; the mechanism is updated
    // lazily in getMechanism.
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }

    this.parametersSpec_ = (PKCS11SignatureParameterSpec) parametersSpec;
  }
}
