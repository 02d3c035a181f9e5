/*
 * Raw DSA over data already buffered by PKCS11BufferingSignature. The token's raw r and s output
 * is wrapped as ASN.1 when signing. An ASN.1 signature is split back into r and s before the token
 * verifies it.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class DsaSignature
  extends PKCS11BufferingSignature
{
  protected static String SIGNATURE_ALGORITHM_NAME = "RawDSA";
  
  protected String getAlgorithmName()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.DSA;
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
