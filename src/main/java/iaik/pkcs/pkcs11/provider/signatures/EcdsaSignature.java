/*
 * Raw ECDSA over data buffered by PKCS11BufferingSignature. The token's raw r and s output is
 * wrapped as ASN.1 when signing. Incoming ASN.1 signatures are split back into r and s before
 * token verification.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class EcdsaSignature
  extends PKCS11BufferingSignature
{
  protected static String SIGNATURE_ALGORITHM_NAME = "RawECDSA";
  
  protected String getAlgorithmName()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.ECDSA;
  }
  
  protected byte[] pkcs11Sign()
    throws SignatureException
  {
    return SignatureUtil.RStoASN1(super.pkcs11Sign());
  }

  protected boolean pkcs11Verify(byte[] signature)
    throws SignatureException
  {
    return super.pkcs11Verify(SignatureUtil.ASN1toRS(signature, 0));
  }
}
