package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * Parent class for all PKCS#11 digests. You should never directly use this
 * class.
 * 
 */
abstract public class PKCS11Hash extends MessageDigest implements PKCS11EngineClass
{

  /**
   * Debug switch; switched off.
   */
  final static private boolean DEBUG = false;

  /**
   * The token manager used for communication with the PKCS#11 device.
   */
  protected TokenManager tokenManager_;

  /**
   * The PKCS#11 session used for this hash.
   */
  protected Session session_;

  /**
   * The length of the hash value in bytes.
   */
  protected int hashValueLength_;

  /**
   * The mechanism to be used for digest.
   */
  protected Mechanism mechanism_;

  /**
   * This storage for the used mechanism is necessary when the virtual method
   * getUsedMechanisms() is called, for performance reasons.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * This storage for needed mechanism info for the used mechanism is necessary
   * when the virtual method getUsedMechanismFeatures() is called, for performance
   * reasons.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * This flag is true as long as this object has been sucessfully initialized,
   * which includes that the token is queried for supported mechanisms and a PKCS#11
   * session is set up.
   */
  protected boolean initialized_;

  /**
   * This flag is true as long as the PKCS#11 hash operation is initialized, that is,
   * when the C_DigestInit method of the PKCS#11 module has already been called.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * This flag is true when the selected mechanism is not supported by the current
   * token, but the user has enabled software delegates.
   */
  protected boolean useSoftwareDelegate_;

  /**
   * Contains the software delegate hash when useSoftwareDelegate_ is true.
   */
  protected MessageDigest softwareDelegate_;

  /**
   * This constructor should never be called by other classes than the subclasses.
   *
   * @param algorithmName
   *          The name of the algorithm for which this message digest is used.
   * @param hashValueLength
   *          The digest's output length.
   * @param mechanism
   *          The mechanism to be used for the digest operation.
   */
  protected PKCS11Hash(String algorithmName, int hashValueLength, Mechanism mechanism)
  {
    super(algorithmName);

    // Zero is accepted.
    if (hashValueLength < 0) {
      throw new NullPointerException("Argument \"hashValueLength\" must be >= 0.");
    }
    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }

    this.hashValueLength_ = hashValueLength;
    this.mechanism_ = mechanism;
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineDigest()
   */
  protected byte[] engineDigest()
  {
    if (!initialized_) {
      initialize();
    }

    byte[] result = null;

    if (useSoftwareDelegate_) {
      result = softwareDelegate_.digest();
    }
    else {

      try {
        if (!pkcs11OperationInitialized_) {
          initializePkcs11Operation();
        }
        result = session_.digestFinal();
        // Cleared before the finally block so that finalizePkcs11Operation does not call
        // digestFinal a second time on an operation that has already ended.
        pkcs11OperationInitialized_ = false;
      }
      catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
      finally {
        // This runs after success or failure and hands the session back to the token manager. The
        // next update then gets a new session and starts a new digest.
        finalizePkcs11Operation();
      }

    }

    return result;
  }

  protected int engineGetDigestLength()
  {

    int result = 0;

    // Before initialization useSoftwareDelegate_ is false, so this returns the length given to the
    // constructor.
    if (useSoftwareDelegate_) {
      result = softwareDelegate_.getDigestLength();
    }
    else {
      result = hashValueLength_;
    }

    return result;
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineReset()
   */
  protected void engineReset()
  {
    if (useSoftwareDelegate_) {
      if (!initialized_) {
        initialize();
      }
      softwareDelegate_.reset();
    }
    else {

      // Right after initialize() the token digest has just been started, so there is nothing to
      // reset yet.
      if (!initialized_) {
        initialize();
      }
      else {
        // Ends any running token operation and gives up the session. initializePkcs11Operation
        // then gets a session again and restarts the digest with no data.
        finalizePkcs11Operation();
        try {
          initializePkcs11Operation();
        }
        catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " + ex.toString());
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte input)
  {
    if (!initialized_) {
      initialize();
    }

    if (useSoftwareDelegate_) {
      softwareDelegate_.update(input);
    }
    else {

      if (!pkcs11OperationInitialized_) {
        try {
          initializePkcs11Operation();
        }
        catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }

      // The token API takes arrays only, so the single byte goes into a one-element array.
      byte[] inputBytes = new byte[1];
      inputBytes[0] = input;

      try {
        session_.digestUpdate(inputBytes);
      }
      catch (TokenException ex) {
        // After a failed update the token operation is dropped and the session returned. The next
        // update starts a new digest, and the data given before is lost.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }

    }

  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] input, int offset, int length)
  {
    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    // For example, offset 4 and length 8 on a 10-byte array is rejected here.
    if (offset + length > input.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    if (!initialized_) {
      initialize();
    }

    if (useSoftwareDelegate_) {
      softwareDelegate_.update(input, offset, length);
    }
    else {

      if (!pkcs11OperationInitialized_) {
        try {
          initializePkcs11Operation();
        }
        catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }

      byte[] inputBytes = null;

      // digestUpdate only takes a whole array. A sub-range is copied first, for example offset 2
      // and length 3 of a 10-byte array gives bytes 2 to 4. The caller's array is passed as it is
      // only when it is used in full.
      if ((offset == 0) && (length == input.length)) {
        inputBytes = input;
      }
      else {
        inputBytes = new byte[length];
        System.arraycopy(input, offset, inputBytes, 0, length);
      }

      try {
        session_.digestUpdate(inputBytes);
      }
      catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }

    }
  }

  /**
   * Frees all PKCS#11 ressources, especially state and session handles.
   */
  protected void finalize() throws Throwable
  {
    // With no session held, there is no token operation to end and no session to give back.
    if (session_ != null) {
      finalizePkcs11Operation();
    }

    super.finalize();
  }

  /**
   * Finalizes a still running PKCS#11 digest operation by calling digestFinal(),
   * ignoring errors, and returns the session to the token manager.
   */
  protected void finalizePkcs11Operation()
  {
    // Calling digestFinal ends an open operation on the token so that the session can be used
    // again. Its result and errors do not matter here.
    if (pkcs11OperationInitialized_) {
      try {
        session_.digestFinal();
      }
      catch (TokenException ignore) {}
    }
    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Returns the token manager which is currently used for communication with the
   * PKCS#11 device.
   *
   * @return The token manager.
   */
  public TokenManager getTokenManager()
  {
    return tokenManager_;
  }

  /**
   * Returns the mechanism features which are required for this PKCS#11 Hash.
   * You should not use this method; it is used internally in
   * TokenManager.isMechanismFeatureSupported() calls.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    // Built once and reused. The only feature required is the digest capability of the mechanism.
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDigest(true);

      usedMechanismInfos_ = new MechanismInfo[][] { { mechanismInfo } };
    }

    return usedMechanismInfos_;
  }

  /**
   * Returns the Mechanism which is used for this PKCS#11 Hash.
   * You should not use this method; it is used internally in
   * TokenManager.isMechanismFeatureSupported() calls.
   */
  protected Mechanism[] getUsedMechanisms()
  {
    if (usedMechanisms_ == null) {
      // Works on a clone, so mechanism_ keeps its parameters. With the parameters removed, the
      // support check compares only the mechanism type.
      Mechanism usedMechanism = (Mechanism) mechanism_.clone();
      usedMechanism.setParameters(null);

      usedMechanisms_ = new Mechanism[] { usedMechanism };
    }

    return usedMechanisms_;
  }

  /**
   * Initializes this Hash: retrieves the currently associated TokenManager and
   * queries it for supported mechanisms, finally sets up a PKCS#11 session.
   */
  protected void initialize()
  {
    // A token manager given earlier through setTokenManager takes priority over the provider's
    // one.
    if (tokenManager_ == null) {
      tokenManager_ = ((IAIKPkcs11) getProvider()).getTokenManager();
    }

    try {
      boolean mechanismSupported = isSupportedBy(tokenManager_);

      if (mechanismSupported) {
        // If the token supports the mechanism, a session is taken and C_DigestInit is called here,
        // before any data arrives.
        initializePkcs11Operation();

        useSoftwareDelegate_ = false;
      }
      else { // !mechanismSupported

        // An unsupported mechanism throws unless software delegation is enabled.
        if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
          throw new IAIKPkcs11Exception("Software delegation is disabled and the current token" +
                                        " does not support: " + mechanism_.toString());
        }

        initializeSoftwareDelegate();

        useSoftwareDelegate_ = true;

      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " + ex.toString());
    }

    // Set only after a successful setup. If an exception was thrown, initialized_ stays false and
    // the next call tries again.
    initialized_ = true;
  }

  /**
   * Initializes the PKCS#11 digest operation.
   *
   * @exception TokenException
   *              If an error occurred while calling C_digestInit().
   */
  protected void initializePkcs11Operation() throws TokenException
  {
    initializeSession();

    session_.digestInit(mechanism_);

    pkcs11OperationInitialized_ = true;
  }

  /**
   * Initialize the session for the hash operation, that is, get it from
   * the token manager and authorize it for this hash.
   *
   * @exception TokenException
   *              If acquiring/authorizing the session failed.
   */
  protected void initializeSession() throws TokenException
  {
    // only re-initialize session when we do have no session:
    if (session_ == null) {
      session_ = tokenManager_.getSession(false);
    }

    // Authorization is applied every time, including to a session that is being reused.
    tokenManager_.makeAuthorizedSession(session_, null);

  }

  protected void initializeSoftwareDelegate()
  {
    // get the provider from which to get the delgate Messagedigest object:
    DelegateProvider delegateProvider = null;
    // Without a token manager the global delegate provider is used.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    // store name of the algorithm. this string does not get changed:
    String algorithmName = getAlgorithm();

    // get the delegate MessageDigest object:
    softwareDelegate_ = delegateProvider.getMessageDigest(algorithmName);

    // An algorithm that the delegate provider does not know gives an immediate error instead of a
    // later NullPointerException.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate message digest engine for " + algorithmName);
    }
  }

  /**
   * Returns whether this PKCS#11 Hash is supported by the
   * given token manager.
   *
   * @param tokenManager The token manager for which we want to now whether we can
   * be used.
   * @return true if this PKCS#11 Hash can be used by the given token manager.
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    boolean result;

    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    }
    catch (TokenException ex) {
      // A token error during the query counts as unsupported, so initialize() uses the software
      // delegate or throws.
      result = false;
    }
    return result;
  }

  /**
   * Set the token manager which is used for communication with the PKCS#11 device.
   * If this Hash is not yet initialized, it gets initialized.
   *
   * @param tokenManager
   *          The new token manager.
   */
  public void setTokenManager(TokenManager tokenManager)
  {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }

    this.tokenManager_ = tokenManager;

    // Once this hash is initialized, the support check and the choice of software delegate are not
    // made again for the new manager.
    if (!initialized_) {
      initialize();
    }
  }

}
