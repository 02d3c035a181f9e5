/*
 * SHA-256 RSA-PSS where the base class hashes in software and the token's RSA_PKCS_PSS mechanism
 * signs the raw digest. Parameters come from a PKCS11SignatureParameterSpec given through
 * pkcs11SetParameter. Without one, the mechanism uses SHA-256, MGF1 with SHA-256 and a 32-byte
 * salt.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class ExternalSha256RsaPssSignature
  extends ExternalHashSignature
{
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-256";
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA256withRSAPSS";
  protected PKCS11SignatureParameterSpec parametersSpec_;
  
  protected Mechanism mechanism_;
  
  /**
   * @return the signature algorithm name
   */
  protected String getAlgorithmName()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  protected Mechanism getMechanism()
  {
    // Cloned once per engine and reused afterwards, so parameters are set on this engine's own
    // copy rather than on the RSA_PKCS_PSS constant.
    if (mechanism_ == null)
    {
      mechanism_ = (Mechanism) Mechanism.RSA_PKCS_PSS.clone();
    }
    
    // Re-applied on every call, so a spec set after the first call still takes effect. If the spec
    // yields null parameters, the defaults below fill in.
    if (parametersSpec_ != null)
    {
      mechanism_.setParameters(parametersSpec_.getParameters());
    }
    
    // Once set, the defaults stay on the clone, so later calls without a spec keep them.
    if (mechanism_.getParameters() == null)
    {
      RSAPkcsPssParameters params = new RSAPkcsPssParameters(Mechanism.SHA256,
          PKCS11Constants.CKG_MGF1_SHA256, 32);
      mechanism_.setParameters(params);
    }
    
    return mechanism_;
  }
  
  /**
   * @return the name of the message digest algorithm
   */
  protected String getMessageDigestName()
  {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }
  
  protected void pkcs11SetParameter(AlgorithmParameterSpec algParSpec)
    throws InvalidAlgorithmParameterException
  {
    // Any other spec type, and null, is rejected, since instanceof is false for null.
    if (algParSpec instanceof PKCS11SignatureParameterSpec == false)
    {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    else
    {
      parametersSpec_ = (PKCS11SignatureParameterSpec) algParSpec;
    }    
  }    
}
