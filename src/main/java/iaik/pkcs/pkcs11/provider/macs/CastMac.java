package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * CAST based message authentication code (MAC).
 */
public class CastMac extends PKCS11Mac
{

  /**
   * Passed with the key to the global key handler, and used as the name of the delegate MAC for
   * keys not held on a token.
   */
  protected static String MAC_ALGORITHM_NAME = "MacCAST";

  /**
   * Get the used algorithm name.
   * 
   * @return Returns the name of the used symmetric encryption algorithm.
   */
  protected String getAlgorithmName ()
  {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the used mechanism, for initializing the signature operation.
   * 
   * @return Returns the used signature mechanism.
   */
  protected Mechanism getMechanism ()
  {
    return Mechanism.CAST_MAC;
  }

  /**
   * Get the size of the generated MAC.
   * 
   * @return Returns the size of the MAC or -1, if it is not known yet.
   */
  protected int pkcs11GetMacLength ()
  {
    // Half of the 8-byte CAST block. Software keys use the delegate's length.
    return 4;
  }

}
