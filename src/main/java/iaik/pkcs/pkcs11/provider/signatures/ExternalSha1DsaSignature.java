/*
 * DSA over a SHA digest computed in software. prepareHash is not overridden, so the raw digest
 * goes straight to the token's DSA mechanism. Signing wraps the token's r and s output as ASN.1.
 * Verification splits the ASN.1 input back into r and s first.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class ExternalSha1DsaSignature
  extends ExternalHashSignature
{
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";
  protected static String SIGNATURE_ALGORITHM_NAME = "DSA";
  
  /**
   * @return the signature algorithm name
   */
  protected String getAlgorithmName()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  protected Mechanism getMechanism()
  {
    return Mechanism.DSA;
  }
  
  /**
   * @return the name of the message digest algorithm
   */
  protected String getMessageDigestName()
  {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }

  protected byte[] pkcs11Sign()
    throws SignatureException
  {
    return SignatureUtil.RStoASN1(super.pkcs11Sign());
  }
  
  protected boolean pkcs11Verify(byte[] signature)
    throws SignatureException
  {
    return super.pkcs11Verify(SignatureUtil.ASN1toRS(signature, 20));
  } 
}
