/*
 * SHA-1 with RSA under the token's RSA_X9_31 mechanism. The digest is computed in software, and
 * prepareHash appends a fixed two-byte trailer before the token signs or verifies.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

public class ExternalSha1RsaX931Signature
extends ExternalHashSignature
{
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";
  
  /**
   * @return the signature algorithm name
   */
  protected String getAlgorithmName()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  protected Mechanism getMechanism()
  {
    return Mechanism.RSA_X9_31;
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
    // For a 20-byte SHA-1 digest this gives 22 bytes: the digest at indexes 0 to 19, then 0x33 at
    // index 20 and 0xcc at index 21.
    byte[] hash = new byte[operatorData.length + 2];
    System.arraycopy(operatorData, 0, hash, 0, operatorData.length);
    // append the trailer 0x33cc
    hash[hash.length-2] = 0x33;
    hash[hash.length-1] = (byte)0xcc;    
    return hash;
  }
}
