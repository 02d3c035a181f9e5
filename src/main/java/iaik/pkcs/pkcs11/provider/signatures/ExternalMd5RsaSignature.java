/*
 * MD5withRSA with the MD5 digest computed in software by the base class. The digest is wrapped in
 * a DER-encoded DigestInfo before the token's RSA_PKCS mechanism signs or verifies it.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalMd5RsaSignature
  extends ExternalHashSignature
{
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "MD5";
  protected static String SIGNATURE_ALGORITHM_NAME = "MD5withRSA";
  
  /**
   * @return the signature algorithm name
   */
  protected String getAlgorithmName()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  protected Mechanism getMechanism()
  {
    return Mechanism.RSA_PKCS;
  }
  
  /**
   * @return the name of the message digest algorithm
   */
  protected String getMessageDigestName()
  {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }
  
  protected byte[] prepareHash(byte[] operatorData)
    throws IAIKPkcs11Exception
  {
    // The token signs these bytes as given, so the DigestInfo must name the same algorithm that
    // produced the digest.
    DigestInfo digestInfo = new DigestInfo(AlgorithmID.md5, operatorData);
    return digestInfo.toByteArray();
  }  
}
