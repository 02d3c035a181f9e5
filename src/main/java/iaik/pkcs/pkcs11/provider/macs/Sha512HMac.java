/*
 * Maps the HmacSHA512 name to the token's SHA512_HMAC mechanism and reports a 64-byte MAC length
 * to the PKCS11Mac base.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Sha512HMac
  extends PKCS11Mac
{
  protected static String MAC_ALGORITHM_NAME = "HmacSHA512";
  
  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }  
  
  protected Mechanism getMechanism()
  {
    return Mechanism.SHA512_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 64;
  }
}
