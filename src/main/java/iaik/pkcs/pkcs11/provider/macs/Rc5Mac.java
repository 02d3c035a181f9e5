package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * RC5 based message authentication code (MAC).
 */
public class Rc5Mac extends PKCS11Mac
{

  /**
   * Passed to the global key handler and used as the name of the delegate MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC5";
  
  /**
   * The used RC5 parameters.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * Set to true, if the parameters of the used mechanism should be renewed.
   */
  protected boolean rc5ParameterSpecChanged_;
  
  /**
   * The used mechanism.
   */
  protected Mechanism mechanism_;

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
    // A new mechanism is built only after pkcs11Init stored a new spec, and otherwise the cached
    // one is returned. Each signInit therefore uses the word size and rounds of the last init. The
    // clone leaves the shared RC5_MAC constant unchanged.
    if (rc5ParameterSpecChanged_)
    {
      Mechanism rc5Mechanism = (Mechanism) Mechanism.RC5_MAC.clone ();
      if (rc5ParameterSpec_ != null)
      {
        int wordSize = rc5ParameterSpec_.getWordSize ();
        int rounds = rc5ParameterSpec_.getRounds ();
        rc5Mechanism.setParameters (new RC5Parameters (wordSize, rounds));
        rc5ParameterSpecChanged_ = false;
      }
      mechanism_ = rc5Mechanism;
    }
    return mechanism_;
  }

  /**
   * Get the used mechanisms.
   * 
   * @return Returns the used mechanisms.
   */
  public Mechanism[] getUsedMechanisms ()
  {
    if (usedMechanisms_ == null)
    {
      // The support check uses the plain RC5_MAC constant, since only the mechanism type matters
      // there.
      usedMechanisms_ = new Mechanism[] {Mechanism.RC5_MAC};
    }
    return usedMechanisms_;
  }

  /**
   * Get the size of the generated MAC.
   * 
   * @return Returns the size of the MAC or -1, if it is not known yet.
   */
  protected int pkcs11GetMacLength ()
  {
    // This is -1 until a spec is set. For example, a 32-bit word size gives 32 / 8 = 4 bytes.
    int macLength = -1;
    if (rc5ParameterSpec_ != null)
    {
      // the MAC is one word long; the word size is given in bits
      macLength = rc5ParameterSpec_.getWordSize () / 8;
    }
    return macLength;
  }

  /**
   * Initialize the signature operation.
   * 
   * @param key
   *          The key to use for the initialization.
   * @param params
   *          The parameters for this signature operation.
   * @exception InvalidKeyException
   *              Thrown, if the key was not of the right type.
   * @exception InvalidAlgorithmParameterException
   *              Thrown, if the params were not correct for the signature.
   */
  protected void pkcs11Init (Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (! (params instanceof RC5ParameterSpec))
    {
      throw new InvalidAlgorithmParameterException
          ("key must be of type javax.crypto.spec.RC5ParameterSpec!");
    }
    // Must be stored before super.pkcs11Init, which starts the sign operation and reads
    // getMechanism.
    rc5ParameterSpec_ = (RC5ParameterSpec) params;
    rc5ParameterSpecChanged_ = true;
    super.pkcs11Init (key, params);
  }
}
