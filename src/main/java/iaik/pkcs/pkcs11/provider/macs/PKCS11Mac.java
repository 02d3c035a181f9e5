package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * 
 * This is the base class of the PKCS#11 implemented MACs.
 * 
 * <p>
 * This abstract class is used by the specific algorithm MAC classes.
 * </p>
 */
public abstract class PKCS11Mac extends MacSpi implements PKCS11EngineClass
{

  /**
   * Should output debug info.
   */
  private final static boolean DEBUG = false;

  /**
   * The session we use for our signature operations.
   */
  protected Session session_;

  /**
   * The token manager of the key.
   */
  protected TokenManager tokenManager_;

  /**
   * The key handle to use for computing the MAC.
   */
  protected IAIKPKCS11SecretKey key_;

  /**
   * The PKCS#11 key object to use for computing the MAC.
   */
  protected SecretKey keyObject_;

  /**
   * This is set to true, if the operation is already initialized.
   */
  protected boolean initialized_;

  /**
   * This is set to true if the PKCS#11 environment for the current signature operation is initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * True, signal if the update() methods were used for any computation.
   */
  protected boolean updateUsed_;

  /**
   * Holds unprocessed data from update() calls.
   */
  protected byte[] buffer_;

  /**
   * This is set to true, if the current key is a software key.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * This instance is used as delegate, if the current key is a software key.
   */
  protected Mac softwareDelegate_;

  /**
   * The PKCS#11 mechanisms used by this MAC.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The PKCS#11 mechanism informations used by this MAC.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Create a new PKCS11Mac.
   */
  protected PKCS11Mac ()
  {}

  /**
   * Checks the provided key object for restrictions of this MAC handler.
   * 
   * @param keyObject
   *          The key object to check.
   * @exception InvalidKeyException
   *              Thrown, if the key does not match all requirements.
   */
  protected void checkKeyObject (Key keyObject) throws InvalidKeyException
  {
    // A null object raises NullPointerException, while a wrong object type is reported as an
    // invalid key.
    if (keyObject == null)
    {
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    if (! (keyObject instanceof SecretKey))
    {
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }

  /**
   * Finish the MAC operation.
   * 
   * @exception IllegalStateException
   *              Thrown, if the MAC was not properly initialized.
   */
  protected byte[] engineDoFinal () throws IllegalStateException
  {
    byte[] mac;
    // The delegation flag is checked on every call. If delegation is turned off after a software
    // key was accepted, each later call fails instead of using the delegate.
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation ())
      {
        mac = softwareDelegate_.doFinal ();
      }
      else
      {
        throw new IAIKPkcs11Exception ("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
    }
    else
    {
      mac = pkcs11DoFinal ();
    }
    return mac;
  }

  /**
   * Get the length of the generated MAC.
   * 
   * @return Returns the length of the generated MAC.
   */
  protected int engineGetMacLength ()
  {
    int length;
    // For token keys this is the subclass's value, which may be -1 while it cannot be known yet.
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation ())
      {
        length = softwareDelegate_.getMacLength ();
      }
      else
      {
        throw new IAIKPkcs11Exception ("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
    }
    else
    {
      length = pkcs11GetMacLength ();
    }
    return length;
  }

  /**
   * Initialize the MAC operation.
   * 
   * @param key
   *          The key to use for the initialization.
   * @param params
   *          The parameters for this MAC operation.
   * @exception InvalidKeyException
   *              Thrown, if the key was not of the right type.
   * @exception InvalidAlgorithmParameterException
   *              Thrown, if the params were not correct for the MAC.
   */  
  protected void engineInit (java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // The key handler's result, not the caller's key, decides between the token path and the
    // software path.
    java.security.Key keyObject = IAIKPkcs11.getGlobalKeyHandler ().handleMacKey (getAlgorithmName (), key);
    if (keyObject instanceof IAIKPKCS11Key)
    {
      // The flag is cleared only after pkcs11Init succeeds, so a failed init leaves the previous
      // path selected.
      pkcs11Init (keyObject, params);
      currentKeyIsSoftwareKey_ = false;
    }
    else
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation ())
      {
        // The delegate is created once and reused for every later software key.
        if (softwareDelegate_ == null)
        {
          initializeSoftwareDelegate ();
        }
        softwareDelegate_.init (keyObject, params);
        currentKeyIsSoftwareKey_ = true;
      }
      else
      {
        throw new InvalidKeyException ("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * Resets this object to its just initialized state, i.e.&nbsp;the state it
   * had right after the init() methods had been called. The cipher is then
   * ready again so that update() or doFinal() can be called for the next
   * message.
   */
  protected void engineReset ()
  {
    // For token keys a reset drops any partial MAC and immediately starts a new sign operation.
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation ())
      {
        softwareDelegate_.reset ();
      }
      else
      {
        throw new IAIKPkcs11Exception ("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
    }
    else
    {
      pkcs11Reset ();
    }
  }

  /**
   * Update the MAC operation with the next message part.
   * 
   * @param b
   *          The next byte to MAC update.
   * @exception IllegalStateException
   *              Thrown, if the MAC was not properly initialized.
   */
  protected void engineUpdate (byte b) throws IllegalStateException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation ())
      {
        softwareDelegate_.update (b);
      }
      else
      {
        throw new IAIKPkcs11Exception ("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
    }
    else
    {
      pkcs11Update (b);
    }
  }

  /**
   * Update the MAC operation with the next message part.
   * 
   * @param data
   *          The byte array containing the next message part.
   * @param offset
   *          The offset of the message part inside the data array.
   * @param len
   *          The length of the message part in bytes.
   */
  protected void engineUpdate (byte[] data, int offset, int len) throws IllegalStateException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation ())
      {
        softwareDelegate_.update (data, offset, len);
      }
      else
      {
        throw new IAIKPkcs11Exception ("The current key is not a key of this " +
            "provider, but software delegation is disabled.");
      }
    }
    else
    {
      pkcs11Update (data, offset, len);
    }
  }

  /**
   * Finalize this MAC handler by ensuring the PKCS#11 session is closed.
   */
  protected void finalize () throws Throwable
  {
    // Releases a session still held when the object is collected, for example after updates
    // without doFinal.
    if (session_ != null)
    {
      finalizePkcs11Operation ();
    }
    super.finalize ();
  }

  /**
   * Finalize the PKCS11 operation.
   * Close the PKCS11 session.
   */
  protected void finalizePkcs11Operation ()
  {
    // A session whose sign operation is still marked active is closed, and otherwise it is
    // disposed. In both cases session_ ends up null, so the next use opens a new one.
    if (pkcs11OperationInitialized_)
    {
      pkcs11OperationInitialized_ = false;
      tokenManager_.closeSession (session_);
      session_ = null;
    }
    else
    {
      pkcs11OperationInitialized_ = false;
      tokenManager_.disposeSession (session_);
      session_ = null;
    }
  }

  /**
   * Get the used algorithm name.
   * 
   * @return Returns the name of the used symmetric encryption algorithm.
   */
  abstract protected String getAlgorithmName ();

  /**
   * Get the used mechanism, for initializing the signature operation.
   * 
   * @return Returns the used signature mechanism.
   */
  abstract protected Mechanism getMechanism ();

  /**
   * Get the used mechanism feature informations.
   * 
   * @return Returns the used mechanism feature informations.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures ()
  {
    // Cached on first call. The token must allow both sign and verify for the single mechanism of
    // getUsedMechanisms.
    if (usedMechanismInfos_ == null)
    {
      MechanismInfo signInfo = new MechanismInfo ();
      signInfo.setSign (true);
      MechanismInfo verifyInfo = new MechanismInfo ();
      verifyInfo.setVerify (true);
      usedMechanismInfos_ = new MechanismInfo[][] {{signInfo, verifyInfo}};
    }
    return usedMechanismInfos_;
  }

  /**
   * Get the used mechanisms.
   * 
   * @return Returns the used mechanisms.
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    if (usedMechanisms_ == null)
    {
      // A clone is used so that the shared Mechanism constant is not altered. Parameters are
      // dropped so that the support check sees only the mechanism type.
      Mechanism mechanism = (Mechanism) getMechanism ().clone ();
      mechanism.setParameters (null);
      usedMechanisms_ = new Mechanism[] {mechanism};
    }
    return usedMechanisms_;
  }

  /**
   * Initialize this message authentication algorithm.
   * 
   * @exception InvalidAlgorithmParameterException
   *              The PKCS#11 layer thrown an exception caused by incorrect algorithm parameters.
   * @exception InvalidKeyException
   *              The key passed to initialize this MAC algorithm was invalid.
   */
  protected void initialize ()
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    try
    {
      // A token failure at signInit reaches the caller as InvalidKeyException.
      initializePkcs11Operation ();
    }
    catch (TokenException ex)
    {
      throw new InvalidKeyException (ex.toString ());
    }
    // initialized_ stays true after doFinal because it marks that a key is set.
    // pkcs11OperationInitialized_ tracks the live token operation.
    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Initialize the PKCS#11 operation.
   * 
   * @exception TokenException
   *              A PKCS#11 exception occured.
   */
  protected void initializePkcs11Operation () throws TokenException
  {
    // The session must be open and authorized before signInit. getMechanism is read at this point,
    // so the parameters of the latest init are used.
    initializeSession ();
    session_.signInit (getMechanism (), key_.getKeyObject ());
    pkcs11OperationInitialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Initialize the PKCS#11 session.
   */
  protected void initializeSession ()
  {
    // The token manager is always taken from the current key. An open session is reused, and
    // otherwise a new one is obtained.
    tokenManager_ = key_.getTokenManager ();
    try
    {
      // Check if we have an open session.
      if (session_ == null)
      {
        // The session is not yet open.
        session_ = tokenManager_.getSession (false);
      }
      tokenManager_.makeAuthorizedSession (session_, null);
    }
    catch (TokenException ex)
    {
      throw new IAIKPkcs11Exception (ex.toString ());
    }
  }

  /**
   * Initialize the software delegate MAC class.
   */
  protected void initializeSoftwareDelegate ()
  {
    DelegateProvider delegateProvider;
    // Uses the delegate provider of the token manager from the last token key, or the global one
    // if no token key has been set yet.
    if (tokenManager_ != null)
    {
      delegateProvider = tokenManager_.getProvider ().getDelegateProvider ();
    }
    else
    {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider ();
    }
    String algorithmName = getAlgorithmName ();
    softwareDelegate_ = delegateProvider.getMac (algorithmName);
    // A missing delegate surfaces as an unchecked exception at the first software-key init.
    if (softwareDelegate_ == null)
    {
      throw new IAIKPkcs11Exception ("Could not get delegate MAC engine for " + algorithmName);
    }
  }

  /**
   * Check wether this PKCS11Mac instance is supported by the given token manager,
   * i.e., the token supports all mechanisms in all need mechanism features.
   * 
   * @param manager
   *          The token manager to check.
   * @return Returns true, if this PKCS11Mac instance is supported by the token.
   *         Returns false, if the token does not support it or in case of a PKCS#11 exception.
   * @see #getUsedMechanismFeatures()
   */
  public boolean isSupportedBy (TokenManager manager)
  {
    boolean isSupported;
    try
    {
      // Any token error during the check counts as unsupported and is not propagated.
      isSupported = manager.isMechanismFeatureSupported (getUsedMechanisms (), getUsedMechanismFeatures ());
    }
    catch (TokenException ex)
    {
      isSupported = false;
    }
    return isSupported;
  }

  /**
   * Finish the MAC operation.
   * 
   * @exception IllegalStateException
   *              Thrown, if the MAC was not properly initialized.
   */
  protected byte[] pkcs11DoFinal () throws IllegalStateException
  {
    byte[] mac = null;
    if (!initialized_)
    {
      throw new IllegalStateException ("MAC not initialzed");
    }
    else
    {
      // After an earlier doFinal the session has been released, so a new sign operation is started
      // here. With no update since then, the result is the MAC of an empty message.
      if (!pkcs11OperationInitialized_)
      {
        try
        {
          initializePkcs11Operation ();
        }
        catch (TokenException ex)
        {
          finalizePkcs11Operation ();
          throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString ());
        }
      }
      try
      {
        // Data already sent by signUpdate, or no data at all, ends with signFinal. Exactly one
        // held chunk is MACed with a single sign call.
        if (updateUsed_ || (buffer_ == null))
        {
          mac = session_.signFinal ();
          pkcs11OperationInitialized_ = false;
        }
        else
        {
          mac = session_.sign (buffer_);
        }
      }
      catch (TokenException ex)
      {
        throw new IAIKPkcs11Exception (ex.toString ());
      }
      finally
      {
        // The session is released after every doFinal, whether it succeeds or fails. The next
        // update or doFinal reopens one.
        finalizePkcs11Operation ();
      }
    }
    return mac;
  }

  /**
   * Get the size of the generated MAC.
   * 
   * @return Returns the size of the MAC or -1, if it is not known yet.
   */
  abstract protected int pkcs11GetMacLength ();

  /**
   * Initialize the MAC operation.
   * 
   * @param key
   *          The key to use for the initialization.
   * @param params
   *          The parameters for this MAC operation.
   * @exception InvalidKeyException
   *              Thrown, if the key was not of the right type.
   * @exception InvalidAlgorithmParameterException
   *              Thrown, if the params were not correct for the MAC.
   */
  protected void pkcs11Init (java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (! (key instanceof IAIKPKCS11SecretKey))
    {
      throw new InvalidKeyException ("key must be of type " +
          "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    // The previous key's session is released before key_ changes, because initializeSession takes
    // the token manager from key_.
    if (session_ != null)
    {
      finalizePkcs11Operation ();
    }
    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = (SecretKey) key_.getKeyObject ();
    checkKeyObject (keyObject_);
    // The sign operation starts here, so key or mechanism errors appear at init rather than at the
    // first update.
    initialize ();
  }

  /**
   * Resets this object to its just initialized state. The cipher is then ready
   * again so that engineUpdate or engineDoFinal cn be called for the next
   * message.
   */
  protected void pkcs11Reset ()
  {
    // Releasing the session discards any partial MAC before a new sign operation is started.
    if (session_ != null)
    {
      finalizePkcs11Operation ();
    }
    try
    {
      initializePkcs11Operation ();
    }
    catch (TokenException ex)
    {
      finalizePkcs11Operation ();
      throw new IAIKPkcs11Exception ("Error initializing the PKCS#11 MAC: " + ex.toString ());
    }
    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Update the MAC operation with the next message part.
   * 
   * @param b
   *          The next byte to MAC update.
   * @exception IllegalStateException
   *              Thrown, if the MAC was not properly initialized.
   */
  protected void pkcs11Update (byte b) throws IllegalStateException
  {
    if (!initialized_)
    {
      throw new IllegalStateException ("MAC not initialized!");
    }
    if (!pkcs11OperationInitialized_)
    {
      try
      {
        initializePkcs11Operation ();
      }
      catch (TokenException ex)
      {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString ());
      }
    }
    byte[] data = new byte[1];
    data[0] = b;
    // The first chunk is only held in buffer_, so a message passed in one update can be MACed with
    // one sign call. A second chunk flushes the held one and switches to signUpdate.
    if (updateUsed_ || (buffer_ != null))
    {
      try
      {
        if (buffer_ != null)
        {
          session_.signUpdate (buffer_);
          buffer_ = null;
        }
        session_.signUpdate (data);
        updateUsed_ = true;
      }
      catch (TokenException ex)
      {
        // On a token error the session is released before the exception is thrown.
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Error updating digest: " + ex);
      }
    }
    else
    {
      buffer_ = data;
    }
  }

  /**
   * Update the MAC operation with the next message part.
   * 
   * @param data
   *          The byte array containing the next message part.
   * @param offset
   *          The offset of the message part inside the data array.
   * @param len
   *          The length of the message part in bytes.
   */
  protected void pkcs11Update (byte[] data, int offset, int len)
      throws IllegalStateException
  {
    if (!initialized_)
    {
      throw new IllegalStateException ("MAC not initialized!");
    }
    if (data == null)
    {
      throw new NullPointerException ("Argument \"data\" must not be null.");
    }
    // offset plus len may reach data.length exactly. With length 10 and offset 4, len 6 passes and
    // len 7 is rejected.
    if ((offset + len) > data.length)
    {
      throw new IllegalArgumentException ("Arguments must satisfy " +
          "((offset + length) <= data.length).");
    }
    if (!pkcs11OperationInitialized_)
    {
      try
      {
        initializePkcs11Operation ();
      }
      catch (TokenException ex)
      {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 signature for next operation: " + ex.toString ());
      }
    }

    byte[] buffer = null;

    // A whole array is used as is, and a sub-range is copied so that each chunk starts at index 0.
    if ((offset == 0) && (len == data.length))
    {
      // The data is our buffer.
      buffer = data;
    }
    else
    {
      // The data is stored in buffer.
      buffer = new byte[len];
      System.arraycopy (data, offset, buffer, 0, len);
    }

    // Same buffering rule as the single-byte update.
    if (updateUsed_ || (buffer_ != null))
    {
      try
      {
        if (buffer_ != null)
        {
          session_.signUpdate (buffer_);
          buffer_ = null;
        }
        session_.signUpdate (buffer);
        updateUsed_ = true;
      }
      catch (TokenException ex)
      {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Error updating MAC: " + ex);
      }
    }
    else
    {
      buffer_ = buffer;
    }
  }

}
