package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The super class of all PKCS#11 signature engines.
 * This class implements the signature algorithm itself. See engine methods
 * 
 * @see java.security.SignatureSpi
 */
public abstract class PKCS11Signature extends SignatureSpi implements
    PKCS11EngineClass {

  /**
   * True prints debug information.
   */
  private static final boolean DEBUG = false;

  /**
   * Operation state - sign.
   */
  protected static final int SIGN = 1;

  /**
   * Operation state - verify.
   */
  protected static final int VERIFY = 2;

  /**
   * The current session used by this verifier. This session is used to perform
   * a sign or verify operation on the token, or is open for thoose operations
   * after the key has been set.
   */
  protected Session session_;

  /**
   * The token manager.
   */
  protected TokenManager tokenManager_;

  /**
   * The public key to perform verifying with.
   */
  protected IAIKPKCS11PublicKey publicKey_;

  /**
   * The private key to perform signing with.
   */
  protected IAIKPKCS11PrivateKey privateKey_;

  /**
   * The operation state of this verifier.
   */
  protected int operationState_;

  /**
   * This flag indicates, if this engine is ready to sign.
   */
  protected boolean initialized_;

  /**
   * This flag is set to true, if the PKCS#11 layer is initialized for the
   * current operation.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * This is set to true if the current key handled by this signature object is
   * not a key from this engine provider, but a key of the engine provider
   * represented by softwareDelegate_.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * The software engine for this engine class. If the key, set by
   * engineInitXXX(key) is not a key of the IAIK P11 provider, then the code is
   * delegated to a processing object from a software based provider.
   */
  protected Signature softwareDelegate_;

  /**
   * Use this array instead of the usedMechanisms_ attribute in this class to
   * hold all mechanisms, intended to be used in getUsedMechanisms(). The default
   * implementation returns an array, with the mechanism returned by
   * getMechanism() as the only element. If these mechanisms should not depend
   * on the current state of the object using them, then this field should be set
   * accordingly in the getUsedMechanisms() method.
   * 
   * @see #getUsedMechanisms()
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * Use this array instead of the usedMechanismInfos_ attribute in this
   * class to hold all used mechanism's features, intended to be used in
   * getUsedMechnaismFeatures(). The default implementation
   * getUsedMechnaismFeatures() returns an array, containing a 2-dimensional
   * array as the only element: <br>
   * 
   * <pre>
   * MechanismInfo info = new MechanismInfo();
   * info.setSign(true);
   * MechanismInfo info2 = new MechanismInfo();
   * info2.setVerify(true);
   * usedMechanismInfos_ = new MechanismInfo[][] {{
   *       info, info2
   *   }};
   * </pre>
   * 
   * @see #getUsedMechanismFeatures()
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Init an instance of iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature.
   */
  protected PKCS11Signature() {
  }

  /**
   * Returns the value of the requested algorithm parameter. The returned value
   * may be freshly allocated or it may be a reference to the actual security
   * parameter value.
   * 
   * @param algParamName
   *          the name of the algorithm parameter.
   * @return the value of the specified algorithm parameter, where the values's
   *         type is specific to and known by the associated algorithm.
   */
  protected Object engineGetParameter(String algParamName)
      throws InvalidParameterException {
    // Routing depends on the key given at the last successful init. Delegation is checked again on
    // each call, so turning it off globally also blocks an engine that is already initialized.
    Object parameter;
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      parameter = this.softwareDelegate_.getParameter(algParamName);
    }
    else {
      // yes, call the provider specific engine method
      parameter = this.pkcs11GetParameter(algParamName);
    }

    return parameter;
  }

  /**
   * Initialize this object for signing. If this method is called again
   * before a sign operation finished, the previous operation is cancelled.
   * 
   * @param privateKey
   *          The private key to sign with.
   * @exception InvalidKeyException
   *              If the given key is no instance of IAIKPKCS11PrivateKey, or if
   *              this key is unusable in other ways.
   */
  protected void engineInitSign(PrivateKey privateKey)
      throws InvalidKeyException {
    // The global key handler may substitute the key. The choice between token and software is made
    // on the returned key, not on the argument.
    PrivateKey key = IAIKPkcs11.getGlobalKeyHandler().handleSignatureKey(
        this.getAlgorithmName(), privateKey);
    if (key instanceof IAIKPKCS11Key) {
      // If token init throws, currentKeyIsSoftwareKey_ keeps its previous value, so calls keep
      // going to whichever path was active before.
      this.pkcs11InitSign(key);
      this.currentKeyIsSoftwareKey_ = false;
    }
    else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      if (this.softwareDelegate_ == null) {
        // The delegate is created once and reused by later inits, both sign and verify.
        this.initializeSoftwareDelegate();
      }
      this.softwareDelegate_.initSign(key);
      this.currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Initializes this object for verification.
   * 
   * @param pubKey
   *          The public key to verify with.
   * @exception InvalidKeyException
   *              If the given key is no instance of IAIKPKCS11PublicKey or if
   *              this key is unusable in other ways.
   */
  protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
    // The global key handler may substitute the key. The choice between token and software is made
    // on the returned key, not on the argument.
    PublicKey key = IAIKPkcs11.getGlobalKeyHandler().handleVerificationKey(
        this.getAlgorithmName(), pubKey);
    if (key instanceof IAIKPKCS11Key) {
      this.pkcs11InitVerify(key);
      this.currentKeyIsSoftwareKey_ = false;
    }
    else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      if (this.softwareDelegate_ == null) {
        // The delegate is created once and reused by later inits, both sign and verify.
        this.initializeSoftwareDelegate();
      }
      this.softwareDelegate_.initVerify(key);
      this.currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Set the value of the requested algorithm parameter.
   * 
   * @param algParamName
   *          the name of the algorithm parameter.
   * @param algParamValue
   *          the value of the specified algorithm parameter, where the values's
   *          type is specific to and known by the associated algorithm.
   * @exception InvalidParameterException
   *              If <code>algParamName</code> is not a known algorithm
   *              parameter name or if <code>algParamValue</code> is an
   *              improper value for that parameter.
   */
  protected void engineSetParameter(String algParamName, Object algParamValue)
      throws InvalidParameterException {
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      this.softwareDelegate_.setParameter(algParamName, algParamValue);
    }
    else {
      // yes, call the provider specific engine method
      this.pkcs11SetParameter(algParamName, algParamValue);
    }
  }

  /**
   * Initializes the algorithm parameters.
   * 
   * @param algParams
   *          the algorithm parameters
   * @exception InvalidAlgorithmParameterException
   *              the given parameters are not supported by this provider
   */
  protected void engineSetParameter(AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException {
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      this.softwareDelegate_.setParameter(algParams);
    }
    else {
      // yes, call the provider specific engine method
      this.pkcs11SetParameter(algParams);
    }
  }

  /**
   * Generate the signature. Note that this method destroys the internal state of
   * the object but will keep both the key and the object initialized with the
   * same key. A new operation can be started by calling initSign or
   * initVerify.
   * 
   * @return Returns the generated signature.
   * @exception SignatureException
   *              If an error occurs during generation of the signature.
   */
  protected byte[] engineSign() throws SignatureException {
    byte[] signature;
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      signature = this.softwareDelegate_.sign();
    }
    else {
      // yes, call the provider specific engine method
      signature = this.pkcs11Sign();
    }
    return signature;
  }

  /**
   * Update the signature with the given byte.
   * 
   * @param b
   *          The byte to update the signature with.
   * @exception SignatureException
   *              If this signature object is not initialized properly.
   */
  protected void engineUpdate(byte b) throws SignatureException {
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      this.softwareDelegate_.update(b);
    }
    else {
      // yes, call the provider specific engine method
      this.pkcs11Update(b);
    }
  }

  /**
   * Update the signature with the bytes between <code>data[off]</code> and
   * <code>data[(off+len)-1]</code>.
   * 
   * @param data
   *          The array containing the data.
   * @param off
   *          The offset to start from in the array of bytes.
   * @param len
   *          The number of bytes to use, starting at offset.
   * @exception SignatureException
   *              If this signature object is not initialized properly.
   */
  protected void engineUpdate(byte[] data, int off, int len)
      throws SignatureException {
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      this.softwareDelegate_.update(data, off, len);
    }
    else {
      // yes, call the provider specific engine method
      this.pkcs11Update(data, off, len);
    }
  }

  /**
   * Verify the given signature with the data already passed to the engine class
   * using the update() method and the given key to verify with.
   * 
   * @param signature
   *          The signature to verify.
   * @return True, if the signature is correct, false else.
   * @exception SignatureException
   *              If this signature object is not initialized properly.
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    boolean result;
    // check if the current key is a key of this provider
    if (this.currentKeyIsSoftwareKey_) {
      // no, the software delegate is used to process the key
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a "
            + "key of this provider, but software delegation is disabled.");
      }
      // delegate the request to the appropriate software based engine class
      result = this.softwareDelegate_.verify(signature);
    }
    else {
      // yes, call the provider specific engine method
      result = this.pkcs11Verify(signature);
    }
    return result;
  }

  /**
   * The finalize. This method is called, whenever the garbage collector decided,
   * that this object is no longer referenced. It frees allocated resources (for
   * example the PKCS#11 session).
   * 
   * @exception Throwable
   *              If the super's finalize() method is thrown.
   */
  protected void finalize() throws Throwable {
    // The session is released only if one is held. finalizePkcs11Operation relies on
    // tokenManager_, which is always set before a session is obtained.
    if (this.session_ != null) {
      this.finalizePkcs11Operation();
    }
    super.finalize();
  }

  /**
   * Finalize the PKCS#11 signature structures. This method will release locks on
   * the underlying PKCS#11 session structures, and return this session if it was
   * created for this object only.
   */
  protected void finalizePkcs11Operation() {
    // A session with an unfinished sign or verify operation is closed rather than handed back, so
    // the pending token operation is not left on a reusable session. Without a pending operation,
    // disposeSession returns it to the token manager.
    if (this.pkcs11OperationInitialized_) {
      this.pkcs11OperationInitialized_ = false;
      this.tokenManager_.closeSession(this.session_);
      this.session_ = null;
    }
    else {
      // no operation pending, just give the session back
      this.tokenManager_.disposeSession(this.session_);
      this.session_ = null;
    }
  }

  /**
   * Get the algorithm name of this engine.
   * 
   * @return the algorithm name of this engine.
   */
  protected abstract String getAlgorithmName();

  /**
   * Return the PKCS#11 Mechanism of the algorithm this engine uses. Implement
   * this method in the subclass to return your specific
   * <code>Mechanism</code>.
   * 
   * @return Returns the PKCS#11 Mechanism of the algorithm this engine uses.
   * @see iaik.pkcs.pkcs11.Mechanism
   */
  protected abstract Mechanism getMechanism();

  /**
   * Return the PKCS#11 MechanismInfo s of the algorithm this engine uses. The
   * default implementation returns a MechanismInfo[][] containing a
   * MechanismInfo with the flag sign set to true for signing, and a
   * MechnaismInfo with the flag verify set to true for verification. If these
   * mechanism features do change, depending on the current state, then one must
   * override getUsedMechnaismFeatures()
   * 
   * @return Returns the PKCS#11 MechanismInfo s of the algorithm this engine
   *         uses.
   * @see iaik.pkcs.pkcs11.MechanismInfo
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Built once and cached. Its single row pairs with the single mechanism from
    // getUsedMechanisms: one entry requires sign support, the other verify support.
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo info = new MechanismInfo();
      info.setSign(true);
      MechanismInfo info2 = new MechanismInfo();
      info2.setVerify(true);
      this.usedMechanismInfos_ = new MechanismInfo[][] { {
          info, info2
      }};
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Return the PKCS#11 Mechanism s of the algorithm this engine uses. The
   * default implementation returns an array, with the mechanism returned by
   * getMechanism() as the only element, without parameters. If these mechanisms
   * do change, depending on the current state, then one must override
   * getUsedMechnaisms()
   * 
   * @return Returns the PKCS#11 Mechanism s of the algorithm this engine
   *         uses.
   * @see iaik.pkcs.pkcs11.Mechanism
   */
  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // Works on a clone so that clearing parameters does not change the object getMechanism
      // returns. The support check only needs the mechanism type.
      Mechanism mech = (Mechanism) this.getMechanism().clone();
      mech.setParameters(null);
      this.usedMechanisms_ = new Mechanism[] { mech };
    }
    return this.usedMechanisms_;
  }

  /**
   * Initialize the session and start the sign or verify operation on the token,
   * depending on the current operation state.
   * 
   * @exception InvalidKeyException
   *              If the operation could not be initialized on the token.
   */
  protected void initializePkcs11Operation() throws InvalidKeyException {
    // initialize a pkcs #11 session
    this.initializeSession();
    // initialize the pkcs #11 operation
    try {
      // operationState_ must be set before this call. Any state other than SIGN starts a verify
      // operation here.
      if (this.operationState_ == SIGN) {
        // we start a sign operation
        this.session_.signInit(this.getMechanism(),
            this.privateKey_.getKeyObject());
      }
      else {
        // we start a verify operation
        this.session_.verifyInit(this.getMechanism(),
            this.publicKey_.getKeyObject());
      }
      // ok, operation initialized
      this.pkcs11OperationInitialized_ = true;
    }
    catch (TokenException ex) {
      // A token failure is reported as an invalid key. pkcs11OperationInitialized_ stays false,
      // and the session stays allocated until finalizePkcs11Operation.
      throw new InvalidKeyException(ex.toString());
    }
  }

  /**
   * Initialize the PKCS#11 session for this signature object. If currently no
   * session is allocated, one is created. This method also logs into the token
   * if necessary.
   */
  protected void initializeSession() {
    try {
      // get a session, if none is allocated
      if (this.session_ == null) {
        // An existing session is reused, so repeated inits with the same token manager do not open
        // new sessions.
        this.session_ = this.tokenManager_.getSession(false);
      }

      // cause we want to sing or verify, we log in if necessary
      this.tokenManager_.makeAuthorizedSession(this.session_, null);
    }
    catch (TokenException ex) {
      // Token errors become the unchecked IAIKPkcs11Exception, which passes through callers
      // declaring only InvalidKeyException.
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initialize the delegation provider's engine class object for this signature
   * meaning. If a token manager is set, its provider's delegate provider is
   * used, otherwise the global delegate provider.
   */
  protected void initializeSoftwareDelegate() {
    // Before any token key has been used, tokenManager_ is null and the global delegate provider
    // is used. The delegate is requested by getAlgorithmName, and a null result ends in
    // IAIKPkcs11Exception.
    DelegateProvider delegateProvider;
    // get the appropriate software provider
    if (this.tokenManager_ != null) {
      delegateProvider = this.tokenManager_.getProvider()
          .getDelegateProvider();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    // get the algorithm of this signature
    String algorithm = this.getAlgorithmName();
    // request the software delegate signature engine class for the algorithm of
    // this signartue from the delegation provider
    this.softwareDelegate_ = delegateProvider.getSignature(algorithm);
    // could it be initialized?
    if (this.softwareDelegate_ == null) {
      // no
      throw new IAIKPkcs11Exception("Could not get delegate signature engine for "
          + algorithm);
    }
  }

  /**
   * Return true if this engine class is supported by the given token manager.
   * 
   * @param tokenManager
   *          the tokenManager_ which may be able to support this engine class.
   * @return true, if all used mechanism features are supported by the given
   *         token manager.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    // Any token error while querying is treated as "not supported" instead of being propagated.
    try {
      // check if all used mechanism features are supported
      return tokenManager.isMechanismFeatureSupported(
          this.getUsedMechanisms(), this.getUsedMechanismFeatures());
    }
    catch (TokenException ex) {
      // treat any token error as not supported
      return false;
    }
  }

  /**
   * There is no provider specific implementation of this method for this engine
   * calss. Returns the value of the requested algorithm parameter.
   * 
   * @param algParamName
   *          the name of the algorithm parameter.
   * @return the value of the specified algorithm parameter, where the values's
   *         type is specific to and known by the associated algorithm.
   */
  protected Object pkcs11GetParameter(String algParamName)
      throws InvalidParameterException {
    // The default throws an unchecked exception. Subclasses that accept parameters must override
    // this.
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * The provider specific implementation of the init for signing.
   *
   * @param privateKey
   *          The private key to sign with.
   * @exception InvalidKeyException
   *              If the given key is no instance of IAIKPKCS11PrivateKey, or if
   *              this key is unusable in other ways.
   * @see java.security.SignatureSpi#engineInitSign(PrivateKey)
   */
  protected void pkcs11InitSign(PrivateKey privateKey)
      throws InvalidKeyException {
    if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
      throw new InvalidKeyException(
          "Private key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey!");
    }
    // The previous session is released before tokenManager_ is overwritten, so it goes back to the
    // manager it came from. A pending operation on it is cancelled by closing it.
    this.privateKey_ = (IAIKPKCS11PrivateKey) privateKey;
    if (this.session_ != null) {
      this.finalizePkcs11Operation();
    }
    // set internal token manager
    this.tokenManager_ = this.privateKey_.getTokenManager();
    // set the operation state
    this.operationState_ = SIGN;
    // re-initialize the signature
    this.initializePkcs11Operation();
    // ok, finally we are re-initialized
    this.initialized_ = true;
  }

  /**
   * The provider specific implementation of the init for a verification. Tests,
   * if the given key is really a IAIKPKCS11PublicKey object. If so the PKCS#11
   * verify operation is initialized. If not an Exception is thrown.
   * 
   * @param publicKey
   *          The public key to verify with.
   * @exception InvalidKeyException
   *              If the given key is no instance of IAIKPKCS11PublicKey or if
   *              this key is unusable in other ways.
   */
  protected void pkcs11InitVerify(PublicKey publicKey)
      throws InvalidKeyException {
    // The previous session is released before tokenManager_ is overwritten, so it goes back to the
    // manager it came from. A pending operation on it is cancelled by closing it.
    if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException(
          "Public key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey!");
    }
    this.publicKey_ = (IAIKPKCS11PublicKey) publicKey;
    if (this.session_ != null) {
      this.finalizePkcs11Operation();
    }
    // set internal token manager
    this.tokenManager_ = this.publicKey_.getTokenManager();
    // set the operation state
    this.operationState_ = VERIFY;
    // re-initialize the signature
    this.initializePkcs11Operation();
    // ok, finally we are re-initialized
    this.initialized_ = true;
  }

  /**
   * There is no provider specific implementation of this method for this engine
   * calss. Set the value of the requested algorithm parameter.
   * 
   * @param algParamName
   *          the name of the algorithm parameter.
   * @param algParamValue
   *          the value of the specified algorithm parameter, where the values's
   *          type is specific to and known by the associated algorithm.
   * @exception InvalidParameterException
   *              If <code>algParamName</code> is not a known algorithm
   *              parameter name or if <code>algParamValue</code> is an
   *              improper value for that parameter.
   */
  protected void pkcs11SetParameter(String algParamName, Object algParamValue)
      throws InvalidParameterException {
    // The default throws an unchecked exception. Subclasses that accept parameters must override
    // this.
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * There is no provider specific implementation of this method for this engine
   * calss. Initializes the algorithm parameters.
   * 
   * @param algParams
   *          the algorithm parameters
   * @exception InvalidAlgorithmParameterException
   *              the given parameters are not supported by this provider
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException {
    // The default throws an unchecked exception. Subclasses that accept parameters, such as
    // RsaPssSignature, must override this.
    throw new UnsupportedOperationException(
        "This method not supported by this class!");
  }

  /**
   * Generate the signature. Note that this method destroys the internal state of
   * the object but will keep both the key and the object initialized with the
   * same key. A new operation can be started by calling initSign or
   * initVerify.
   * 
   * @return Returns the generated signature.
   * @exception SignatureException
   *              If an error occurs during generation of the signature.
   */
  protected byte[] pkcs11Sign() throws SignatureException {
    // if the signature is in the wrong state -> throw an SignatureException
    if (this.operationState_ != SIGN) {
      throw new SignatureException("Signature object not in sign state");
    }

    // signature not initialzed -> throw a SignatureException
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    byte[] signature = null;

    // check, if the pkcs#11 operation has been initialized
    if (!this.pkcs11OperationInitialized_) {
      // After a finished sign, the operation was finalized and the session released. It is
      // restarted here with the same key, which also allows signing without any update.
      try {
        // no, it was finalized, reinitialize it
        this.initializePkcs11Operation();
      }
      catch (InvalidKeyException ex) {
        // finalize the operation (and return any allocated objects)
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }
    try {
      // The flag is cleared only on success, so the finally block returns the session. If
      // signFinal fails, the flag stays true and the session is closed.
      signature = this.session_.signFinal();
      // the signature has been finished and we do not want to reuse it, so
      // finalize now
      this.pkcs11OperationInitialized_ = false;
    }
    catch (TokenException ex) {
      // throw an SignatureException. See class TokenException for more
      // info
      throw new SignatureException(ex.toString());
    }
    finally {
      // Always runs, so every sign leaves no session held. The next operation gets a session
      // again.
      this.finalizePkcs11Operation();
    }
    return signature;
  }

  /**
   * Update the signature with the given byte.
   * 
   * @param b
   *          The byte to update the signature with.
   * @exception SignatureException
   *              If this signature object is not initialized properly.
   */
  protected void pkcs11Update(byte b) throws SignatureException {
    // if the signature is not initialized, we throw a SignatureException
    if (!this.initialized_) {
      // The single byte goes through the array path, so state checks and re-initialization happen
      // in one place.
      throw new SignatureException("Signature object not initialzed");
    }
    /* create an array containing b and pass it on to update */
    byte[] tmp = new byte[1];
    // assign the byte
    tmp[0] = b;
    // call update which processes the array of bytes
    this.pkcs11Update(tmp, 0, 1); // 1 byte staring at offset 0
  }

  /**
   * Update the signature with the bytes between <code>data[off]</code> and
   * <code>data[(off+len)-1]</code>. The bytes are passed on to the token
   * directly.
   * 
   * @param data
   *          The array containing the data.
   * @param off
   *          The offset to start from in the array of bytes.
   * @param len
   *          The number of bytes to use, starting at offset.
   * @exception SignatureException
   *              If this signature object is not initialized properly.
   */
  protected void pkcs11Update(byte[] data, int off, int len)
      throws SignatureException {
    // if the signature is not initialized, we throw a SignatureException
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    // if data lenght is less than the sum of off and length, we throw an
    // IllegalArgumentException
    if (off + len > data.length) {
      // Only the upper bound is checked here. Negative off or len fail later in arraycopy.
      throw new IllegalArgumentException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }
    // check, if the pkcs#11 operation has been initialized
    if (!this.pkcs11OperationInitialized_) {
      // Data passed after a finished sign or verify restarts the operation on the token with the
      // same key.
      try {
        // no, it was finalized, reinitialize it
        this.initializePkcs11Operation();
      }
      catch (InvalidKeyException ex) {
        // finalize the operation (and return any allocated objects)
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }
    // The token update takes a whole array, so the requested range is copied out first.
    byte[] temporaryBuffer = new byte[len];
    System.arraycopy(data, off, temporaryBuffer, 0, len);

    try {
      // An undefined state throws SignatureException, which is not a TokenException. In that case
      // the session is kept and no finalization happens.
      if (this.operationState_ == SIGN) {
        this.session_.signUpdate(temporaryBuffer);
      }
      else if (this.operationState_ == VERIFY) {
        this.session_.verifyUpdate(temporaryBuffer);
      }
      else {
        throw new SignatureException("Signature object in undefined state");
      }
    }
    catch (TokenException ex) {
      // the signature has terminated with an error, so do not use it
      // anymore. This means to finalize the PKCS#11 operation
      this.finalizePkcs11Operation();
      // throw the exception - see TokenException for details
      throw new SignatureException(ex.toString());
    }
  }

  /**
   * Verify the given signature with the data already passed to the engine class
   * using the update() method and the given key to verify with.
   * 
   * @param signature
   *          The signature to verify.
   * @return True, if the signature is correct, false else.
   * @exception SignatureException
   *              If this signature object is not in verify state or not
   *              initialized, or if the token fails.
   */
  protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
    // if the signature is in the wrong state, throw a SignatureException
    if (this.operationState_ != VERIFY) {
      throw new SignatureException("Signature object not in verify state");
    }
    // if the signature is not initialzed, throw an
    // UninitializedSignature-Exception
    if (!this.initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    // check, if the pkcs#11 operation has been initialized
    if (!this.pkcs11OperationInitialized_) {
      // Verifying after a finished operation restarts it with the same key, so an empty message
      // can be verified.
      try {
        // no, it was finalized, reinitialize it
        this.initializePkcs11Operation();
      }
      catch (InvalidKeyException ex) {
        // finalize the operation (and return any allocated objects)
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }

    boolean returnValue;
    // try to perform this operation on the given PKCS#11 token
    try {
      // verify the data provided with update() and the given signature
      this.session_.verifyFinal(signature);
      // if we get here, we got a valid signature
      returnValue = true;
      // the signature has been finished and we do not want to reuse it, so
      // finalize now
      this.pkcs11OperationInitialized_ = false;
    }
    /*
     * catch PKCS#11 exceptions to see, whether we have a "SIGNATURE_INVALID"
     * or "SIGNATURE_LEN_RANGE" exception. If so, the operation finished, but
     * the verification failed.
     */
    catch (PKCS11Exception ex) {
      // distinguish between the ones
      if (ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID
          || ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE) {
        // get a SIGNATURE_INVALID or SIGNATURE_LEN_RANGE exception
        // so signature check failed
        returnValue = false;
        // the signature has been finished and we do not want to reuse it, so
        // finalize now
        this.pkcs11OperationInitialized_ = false;
      }
      else {
        // get another PKCS#11 exception: the token failed
        throw new SignatureException(ex.toString());
      }
    }
    catch (TokenException ex) {
      // TokenException, so the token failed
      throw new SignatureException(ex.toString());
    }
    // finally close the session, if necessary
    finally {
      // Always runs, so each verify releases the session whatever the outcome.
      this.finalizePkcs11Operation();
    }
    // finally return whether we got a valid signature or not
    return returnValue;
  }
}
