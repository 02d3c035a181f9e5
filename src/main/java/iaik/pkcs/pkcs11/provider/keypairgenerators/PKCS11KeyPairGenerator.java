package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This abstract class is the base-class for all key-pair generator which are
 * implemented by means of a PKCS#11 operation with or without intermediate
 * operations. A key pair generator is initialized via the
 * {@link PKCS11KeyPairGenerator#initialize(int, SecureRandom)} and
 * {@link PKCS11KeyPairGenerator#initialize(AlgorithmParameterSpec, SecureRandom)}
 * methods which either generate default templates and mechanism parameters or
 * accept them from an {@link iaik.pkcs.pkcs11.provider.spec.PKCS11Spec}
 * implementation. These default templates may be changed by
 * {@link PKCS11KeyPairGenerator#createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec)}
 * and
 * {@link PKCS11KeyPairGenerator#createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec)}
 * to be compatible with the given {@link AlgorithmParameterSpec}. If a key pair
 * is created by the
 * {@link PKCS11KeyPairGenerator#generateKeyPair()}
 * method a pkcs#11 module session is requested from the token manager to
 * perform the pkcs#11 key pair generation operation (see
 * {@link PKCS11KeyPairGenerator#initializeSession()}). Afterwards the key
 * stores of the token manager are notified.
 * 
 * @see iaik.pkcs.pkcs11.provider.IAIKPkcs11
 */
public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi implements PKCS11EngineClass {

  /**
   * Debug.
   */
  private final static boolean DEBUG = false;

  /**
   * The token manager responsible for this key pair generator.
   */
  protected TokenManager tokenManager_;

  /**
   * The session currently used by this key pair generator.
   */
  protected Session session_;

  /**
   * The PKCS11 KeyPairGenerationSpec which was set by the initialize methods.
   */
  protected PKCS11KeyPairGenerationSpec keyPairGenerationSpec_;

  /**
   * Flag telling whether a key-pair generator is initialized.
   */
  protected boolean initialized_;

  /**
   * Flag telling whether a key-pair generator operation is initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * This array holds the used mechanisms for key pair generation. This array
   * is filled by the
   * {@link PKCS11KeyPairGenerator#getUsedMechanisms()} method to determine
   * whether the given pkcs#11 module supports all required mechanisms.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * This 2D array holds the used mechanism features for all the used mechanisms
   * for the same index. These features may be used by the
   * {@link PKCS11KeyPairGenerator#getUsedMechanismFeatures()} method to
   * determine whether the given pkcs#11 module supports all required mechanisms'
   * features.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Default constructor.
   */
  protected PKCS11KeyPairGenerator() {
    super();
  }

  /**
   * Create the private key object to use.
   * 
   * @param token the token to use.
   * @param privateKey the pkcs#11 private key object to use.
   * @return the private key object to use.
   */
  protected IAIKPKCS11PrivateKey createPkcs11PrivateKey(TokenManager token, PrivateKey privateKey) {
    return IAIKPKCS11PrivateKey.create(token, privateKey);
  }

  /**
   * Create the public key object to use.
   * 
   * @param token the token to use.
   * @param publicKey the pkcs#11 public key object to use.
   * @return the public key object to use.
   */
  protected IAIKPKCS11PublicKey createPkcs11PublicKey(TokenManager token, PublicKey publicKey) {
    return IAIKPKCS11PublicKey.create(token, publicKey);
  }

  /**
   * Create the actual private key creation template. Here the template given in
   * the key pair generation spec is used. If an algorithm parameter spec is
   * used to create the private key creation template this method must be
   * overwritten to use the given algorithm parameter spec to create the
   * template.
   * 
   * @param keyPairGeneratorSpec the key pair generator spec to be set.
   * @return the private key template.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGeneratorSpec) {
    return keyPairGeneratorSpec.getPrivateKeyTemplate();
  }

  /**
   * Create the actual public key creation template. Here the template given in
   * the key pair generation spec is used. If an algorithm parameter spec is
   * used to create the public key creation template this method must be
   * overwritten to use the given algorithm parameter spec to create the
   * template.
   * 
   * @param keyPairGeneratorSpec the key pair generation spec to be set.
   * @return the public key template.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGeneratorSpec) {
    return keyPairGeneratorSpec.getPublicKeyTemplate();
  }

  /**
   * Free the sessions taken.
   */
  protected void finalize() throws Throwable {
    // A session is still held when initialize succeeded but no key pair was generated afterwards,
    // because initialize acquires one eagerly.
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }

    super.finalize();
  }

  /**
   * Finalize the pkcs#11 operation. That is re-set the
   * {@link PKCS11KeyPairGenerator#pkcs11OperationInitialized_} flag and give
   * the session back to the token manager.
   */
  protected void finalizePkcs11Operation() {
    // After this, session_ is null, so the next generateKeyPair acquires and, if required,
    // authorizes a fresh session.
    pkcs11OperationInitialized_ = false;

    // put back the session
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Generates a key pair on the token with the mechanism of this key-pair
   * generator. If this generator is not yet initialized, it is initialized with
   * the default parameters. After the generation the session used is given back
   * to the token manager and the key stores are notified.
   * 
   * @return This method returns a <code>KeyPair</code> object containing the
   * generated keys.
   */
  public KeyPair generateKeyPair() {

    // An uninitialized generator falls back to the global key handler's template for keysize -1 of
    // this algorithm.
    if (!initialized_) {
      initialize(-1, null);
    }

    // create template combining the object attributes provided by the user
    Mechanism mechanism = getMechanism();

    // Templates are built before any session is taken on this path, so a failure here holds no
    // newly acquired session.
    iaik.pkcs.pkcs11.objects.Object privateKeyTemplate = createPrivateKeyCreationTemplate(keyPairGenerationSpec_);
    iaik.pkcs.pkcs11.objects.Object publicKeyTemplate = createPublicKeyCreationTemplate(keyPairGenerationSpec_);

    iaik.pkcs.pkcs11.objects.KeyPair plainKeyPair = null;
    // After an earlier generateKeyPair this flag is false and session_ is null, so a session is
    // acquired again.
    if (!pkcs11OperationInitialized_) {
      initializePkcs11Operation();
    }
    try {
      plainKeyPair = session_.generateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);
    } catch (TokenException ex) {
      // The session is returned before the checked TokenException is rethrown as the unchecked
      // IAIKPkcs11Exception, which generateKeyPair may throw without declaring it.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    PrivateKey plainPrivateKey = plainKeyPair.getPrivateKey();
    PublicKey plainPublicKey = plainKeyPair.getPublicKey();

    IAIKPKCS11PrivateKey privateKey = createPkcs11PrivateKey(tokenManager_, plainPrivateKey);

    // A key whose token attribute is false lives only in a session, so its wrapper is bound to
    // session_. This must happen before finalizePkcs11Operation nulls session_.
    if (!plainPrivateKey.getToken().getBooleanValue()) {
      privateKey.setSession(session_);
    }

    IAIKPKCS11PublicKey publicKey = createPkcs11PublicKey(tokenManager_, plainPublicKey);

    if (!plainPublicKey.getToken().getBooleanValue()) {
      publicKey.setSession(session_);
    }

    // Key stores are notified only after the session has been given back.
    finalizePkcs11Operation();

    // fire the key created event
    tokenManager_.notifyKeyStores();

    return new KeyPair(publicKey, privateKey);
  }

  /**
   * Each pkcs#11 KeyPairGenerator must supply it's algorithm name which is used
   * to retrieve the respective default key pair template from the global key
   * handler.
   * 
   * @return the algorithm name of this provider, i.e. RSA, DSA, DH, ...
   */
  protected abstract String getAlgorithmName();

  /**
   * Get the default key-gen spec.
   * 
   * @return the default spec.
   */
  PKCS11KeyPairGenerationSpec getDefaultPkcs11Spec(iaik.pkcs.pkcs11.objects.KeyPair template) {

    // Throws rather than returning a spec, so a returned spec always has a provider behind it.
    IAIKPkcs11 iaikPkcs11 = IAIKPkcs11.getProviderInstance(1);

    if (iaikPkcs11 == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }

    // Default specs always request a read-write session with user login.
    return new PKCS11KeyPairGenerationSpec(iaikPkcs11.getTokenManager(), template.getPublicKey(), template
        .getPrivateKey(), PKCS11Spec.USE_READ_WRITE_SESSION, PKCS11Spec.USE_USER_SESSION);
  }

  /**
   * Each key-pair generator must emit the mechanism for key-pair generation.
   * 
   * @return the mechanism used.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Row i lists the features required of getUsedMechanisms()[i]; the single default row requires
   * key-pair generation. Built once and cached.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      // by default we offer and therefore need key-pair generation
      MechanismInfo mi = new MechanismInfo();
      mi.setGenerateKeyPair(true);

      usedMechanismInfos_ = new MechanismInfo[][] { { mi } };
    }

    return usedMechanismInfos_;
  }

  protected Mechanism[] getUsedMechanisms() {
    // if not set, we create the mechanism from the abstract class field of the
    // actual class
    if (usedMechanisms_ == null) {
      // getMechanism returns a shared constant, so it is cloned before its parameters are cleared;
      // clearing them on the constant would change it for every user. Cached after the first call.
      Mechanism mech = (Mechanism) getMechanism().clone();
      mech.setParameters(null);

      usedMechanisms_ = new Mechanism[] { mech };
    }

    return usedMechanisms_;
  }

  /**
   * Initialize this key-pair generator with the size of the key. This method
   * uses the global key handler to get the according key pair template and
   * requests a read/write user session.
   * 
   * @param keysize the keysize.
   * @param random ignored.
   */
  public void initialize(int keysize, SecureRandom random) throws InvalidParameterException {
    // random is not passed on anywhere.
    PKCS11KeyPairGenerationSpec pkcs11KeyPairGeneratorSpec = getDefaultPkcs11Spec(IAIKPkcs11.getGlobalKeyHandler()
        .getKeyPairGeneratorTemplate(getAlgorithmName(), keysize));

    // The spec passes through validateAlgorithmParameterSpec. Its checked exception is rewrapped
    // because this signature only allows InvalidParameterException.
    try {
      initialize(pkcs11KeyPairGeneratorSpec, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidParameterException(ex.toString());
    }
  }

  /**
   * Initialize this key-pair generator with the specified parameters. If a
   * {@link PKCS11KeyPairGenerationSpec} is given, it is used directly and its
   * algorithm parameter spec is validated. Otherwise the global key handler is
   * used to get the according key pair template for the given parameters.
   * 
   * @param params if a {@link PKCS11KeyPairGenerationSpec} is given, this spec
   * is used to set the pkcs#11 templates.
   * @param random ignored.
   * @exception InvalidAlgorithmParameterException if the given set of
   * parameters is inappropriate for this key pair generator.
   */
  public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException {

    // Only a PKCS11KeyPairGenerationSpec is validated here; any other spec, including null, goes
    // to the global key handler unchecked.
    if ((params != null) && (params instanceof PKCS11KeyPairGenerationSpec)) {
      keyPairGenerationSpec_ = (PKCS11KeyPairGenerationSpec) params;

      validateAlgorithmParameterSpec(keyPairGenerationSpec_.getAlgorithmParameterSpec());
    } else {
      keyPairGenerationSpec_ = getDefaultPkcs11Spec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(
          getAlgorithmName(), params));
    }

    // Must be set before initializePkcs11Operation, which takes the session from this token
    // manager.
    tokenManager_ = keyPairGenerationSpec_.getTokenManager();

    initializePkcs11Operation();
    // Set last, so a failure while acquiring the session leaves the generator uninitialized and
    // generateKeyPair retries with defaults.
    initialized_ = true;
  }

  /**
   * Initialize the pkcs#11 operation by setting up the session.
   */
  protected void initializePkcs11Operation() {
    initializeSession();

    pkcs11OperationInitialized_ = true;
  }

  /**
   * Get a session from the token manager if none is held yet. If the key-pair
   * generation spec requires a user session, the session is authorized via the
   * token manager.
   */
  protected void initializeSession() {
    try {
      // A session already held is reused, also after re-initialization.
      if (session_ == null) {
        // The flag passed to getSession is the inverse of isUseROSession().
        session_ = (keyPairGenerationSpec_.isUseROSession()) ? tokenManager_.getSession(false) : tokenManager_
            .getSession(true);
      }

      // Authorization runs on every call, also for a reused session.
      if (keyPairGenerationSpec_.isUseUserSession()) {
        // make sure the session has a user login
        tokenManager_.makeAuthorizedSession(session_, null);
      }
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Return true when the pkcs#11 module supports this key-pair generator.
   * 
   * @return true when the pkcs#11 module supports this key-pair generator.
   */
  public boolean isSupportedBy(final TokenManager token) {
    boolean supported = true;

    try {
      // Any TokenException while querying the token counts as unsupported instead of propagating.
      supported = token.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }

    return supported;
  }

  /**
   * Per default all derived classes do not accept any algorithm parameter spec
   * from the
   * {@link PKCS11KeyPairGenerator#initialize(AlgorithmParameterSpec, SecureRandom)}
   * method. Only the
   * {@link DhKeyPairGenerator#validateAlgorithmParameterSpec(AlgorithmParameterSpec)},
   * {@link DsaKeyPairGenerator#validateAlgorithmParameterSpec(AlgorithmParameterSpec)},
   * {@link KeaKeyPairGenerator#validateAlgorithmParameterSpec(AlgorithmParameterSpec)}
   * and
   * {@link X942DhKeyPairGenerator#validateAlgorithmParameterSpec(AlgorithmParameterSpec)}
   * accept an algorithm parameter spec.
   * 
   * @param algorithmParameterSpec an algorithm parameter spec to test.
   * @throws InvalidAlgorithmParameterException if the spec is not null.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec)
      throws InvalidAlgorithmParameterException {
    // Subclasses without an override reject every non-null spec, so all key attributes must then
    // come from the templates.
    if (algorithmParameterSpec != null) {
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept parameters.");
    }
  }

}
