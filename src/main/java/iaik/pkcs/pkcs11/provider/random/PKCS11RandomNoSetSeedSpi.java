/*
 * A random engine whose setSeed never reaches the token. A null seed raises NullPointerException.
 * A non-null seed goes to the software delegate when delegation is enabled, and is otherwise
 * silently dropped.
 */
package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class PKCS11RandomNoSetSeedSpi
  extends PKCS11RandomSpi
{
  public PKCS11RandomNoSetSeedSpi()
    throws IAIKPkcs11Exception
  {
    super();
  }
  
  public PKCS11RandomNoSetSeedSpi(TokenManager tokenManager)
    throws IAIKPkcs11Exception
  {
    super(tokenManager);
  }
  
  protected void engineSetSeed(byte[] seedBytes)
    throws IAIKPkcs11Exception
  {
    if (seedBytes == null)
    {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }
    
    // the seed is not passed on to the token, only to a software delegate
    if (useSoftwareDelegation_)
    {
      softwareDelegate_.setSeed(seedBytes);
    }
  }
}
