package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of a signature mechanism, e.g. RSAPkcsPssParameters for RSA PSS, given
 * to a signature engine with setParameter.
 */
public class PKCS11SignatureParameterSpec implements AlgorithmParameterSpec {

  /**
   * The mechanism parameters.
   */
  protected Parameters parameters_;

  /**
   * Creates a spec with the given mechanism parameters.
   *
   * @param parameters The mechanism parameters.
   */
  public PKCS11SignatureParameterSpec(Parameters parameters) {
    parameters_ = parameters;
  }

  public Parameters getParameters() {
    return parameters_;
  }

}
