package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 based message authentication code.
 */
public class Rc2Mac extends PKCS11Mac
{

  /**
   * Passed to the global key handler and used as the name of the delegate MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC2";

  /**
   * The used RC2 parameters.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;

  /**
   * Set to true, if the parameters of the used mechanism should be renewed.
   */
  protected boolean rc2ParameterSpecChanged_;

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
    // one is returned. Each signInit therefore uses the effective key bits of the last init. The
    // clone leaves the shared RC2_MAC constant unchanged.
    if (rc2ParameterSpecChanged_)
    {
      Mechanism rc2Mechanism = (Mechanism) Mechanism.RC2_MAC.clone ();
      if (rc2ParameterSpec_ != null)
      {
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits ();
        rc2Mechanism.setParameters (new RC2Parameters (effectiveKeyBits));
        rc2ParameterSpecChanged_ = false;
      }
      mechanism_ = rc2Mechanism;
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
      // The support check uses the plain RC2_MAC constant, since only the mechanism type matters
      // there.
      usedMechanisms_ = new Mechanism[] {Mechanism.RC2_MAC};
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
    // Half of the 8-byte RC2 block.
    return 4;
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
    if (!(params instanceof RC2ParameterSpec))
    {
      throw new InvalidAlgorithmParameterException
          ("key must be of type javax.crypto.spec.RC2ParameterSpec!");
    }
    // Must be stored before super.pkcs11Init, which starts the sign operation and reads
    // getMechanism.
    rc2ParameterSpec_ = (RC2ParameterSpec) params;
    rc2ParameterSpecChanged_ = true;
    super.pkcs11Init (key, params);
  }

}
