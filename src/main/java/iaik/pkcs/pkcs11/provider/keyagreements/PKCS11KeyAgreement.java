package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * This class represents a PKCS#11 key agreement engine as specified by the
 * Java&trade; Cryptography Architecture (JCA) API.
 */
public abstract class PKCS11KeyAgreement extends KeyAgreementSpi
    implements
      PKCS11EngineClass {

  private static final boolean DEBUG = false;

  /**
   * The token manager of the token which executes PKCS#11 calls.
   */
  protected TokenManager tokenManager_;

  /**
   * The session of this engine.
   */
  protected Session session_;

  /**
   * The key agreement spec of this engine.
   */
  protected PKCS11KeyAgreementSpec keyAgreementSpec_;

  /**
   * Whether the key agreement spec has changed.
   */
  protected boolean keyAgreementSpecChanged_;

  /**
   * Whether this key agreement operation was initialized.
   */
  protected boolean initialized_;

  /**
   * Whether this PKCS#11 key agreement operation was initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /** The key used for initialization of key agreement. */
  protected IAIKPKCS11Key initKey_;

  /** The key object used for initialization of key agreement. */
  protected Key initKeyObject_;

  /** The phase key to be used for deriving a session key. */
  protected IAIKPKCS11Key phaseKey_;

  /**
   * Whether the current key is a software key (not handled by this provider).
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * The delegate Engine class used for software operations.
   */
  protected KeyAgreement softwareDelegate_;

  /**
   * The mechanism features used by this engine class, with the same dimensions as the used mechanisms.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * The mechanisms used by this engine class.
   */
  protected Mechanism[] usedMechanisms_;

  /*************************************************************************
   * Methods used from KeyAgreementSpi
   ************************************************************************/

  protected java.security.Key engineDoPhase(java.security.Key key, boolean lastPhase)
      throws InvalidKeyException,
        IllegalStateException {
    // The phase key goes through the global key handler first. The token-or-software choice comes
    // from the init key, not from the phase key.
    java.security.Key phaseKey = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementPhaseKey(getAlgorithmName(), key);
    java.security.Key intermediateKey = null;
    if (this.currentKeyIsSoftwareKey_) {
      // The delegation setting is read on every call, so turning it off after init stops further
      // software operations.
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }
      intermediateKey = this.softwareDelegate_.doPhase(phaseKey, lastPhase);
    } else {
      intermediateKey = this.pkcs11DoPhase(phaseKey, lastPhase);
    }
    return intermediateKey;
  }

  protected byte[] engineGenerateSecret() throws IllegalStateException {
    byte[] secret;
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        // This method can throw only unchecked exceptions, so the provider exception is used here
        // instead of InvalidKeyException.
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }
      secret = this.softwareDelegate_.generateSecret();
    } else {
      secret = this.pkcs11GenerateSecret();
    }
    return secret;
  }

  protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException,
                                                            NoSuchAlgorithmException,
                                                            InvalidKeyException {
    SecretKey secret;
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }
      secret = this.softwareDelegate_.generateSecret(algorithm);
    } else {
      secret = this.pkcs11GenerateSecret(algorithm);
    }
    return secret;
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
    int generatedNumBytes;
    if (this.currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }
      generatedNumBytes = this.softwareDelegate_.generateSecret(sharedSecret, offset);
    } else {
      generatedNumBytes = this.pkcs11GenerateSecret(sharedSecret, offset);
    }
    return generatedNumBytes;
  }

  protected void engineInit(java.security.Key key, SecureRandom random) throws InvalidKeyException {
    // The key handler may replace the given key. Routing depends on the type of the key it
    // returns.
    java.security.Key initKey = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(getAlgorithmName(), key, null);
    if (initKey instanceof IAIKPKCS11Key) {
      this.pkcs11Init(initKey, random);
      // Set only after pkcs11Init returns normally, so a failed init keeps the previous routing.
      this.currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }
      // The delegate is created once and reused by later software inits.
      if (this.softwareDelegate_ == null) {
        this.initializeSoftwareDelegate();
      }
      this.softwareDelegate_.init(initKey, random);
      this.currentKeyIsSoftwareKey_ = true;
    }
  }

  protected void engineInit(java.security.Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException,
        InvalidAlgorithmParameterException {
    java.security.Key initKey = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(getAlgorithmName(), key,
                                                                                      spec);
    if (initKey instanceof IAIKPKCS11Key) {
      this.pkcs11Init(initKey, spec, random);
      this.currentKeyIsSoftwareKey_ = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, "
            + "but software delegation is disabled.");
      }
      if (this.softwareDelegate_ == null) {
        this.initializeSoftwareDelegate();
      }
      this.softwareDelegate_.init(initKey, spec, random);
      this.currentKeyIsSoftwareKey_ = true;
    }
  }

  /**
   * Extract the key value from a PKCS#11 secret key object.
   * 
   * @param secretKeyObject
   *          The secret key object.
   * @return The value or <code>null</code> if the key is not extractable.
   */
  protected byte[] extractValue(iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject) {
    if (secretKeyObject == null) {
      throw new NullPointerException("Argument \"secretKeyObject\" must not be null.");
    }
    ByteArrayAttribute value = ((ByteArrayAttribute) secretKeyObject
        .getAttributeTable().get(Attribute.VALUE));
    byte[] secretKeyValue = null;
    // Returns the value only when the attribute is present and not sensitive; otherwise null.
    if (value != null && value.isPresent() && (!value.isSensitive())) {
      secretKeyValue = value.getByteArrayValue();
    }
    return secretKeyValue;
  }

  protected void finalize() throws Throwable {
    // Releases a session still held by this engine. A session handed over to a result key is no
    // longer referenced here.
    if (session_ != null) {
      this.finalizePkcs11Operation();
    }
    super.finalize();
  }

  protected void finalizePkcs11Operation() {
    this.pkcs11OperationInitialized_ = false;
    // The token manager disposes of the session; the reference is then dropped so it is not
    // disposed twice.
    this.tokenManager_.disposeSession(this.session_);
    this.session_ = null;
  }

  /**
   * Get the name of the algorithm of the key agreement mechanism of this class.
   * 
   * @return The name of the algorithm.
   */
  protected abstract String getAlgorithmName();

  /**
   * Generate a secret key template.
   * 
   * @param algorithm
   *          The algorithm, for which a template should be generated. If it is null or empty (i.e. "") a secret key
   *          template for generic secret key will be generated.
   * @return The secret key template.
   */
  iaik.pkcs.pkcs11.objects.SecretKey getDefaultSecretTemplate(String algorithm) {
    // A null or empty name gives a generic secret sized by getMaxSecretLength of the phase key.
    // pkcs11DoPhase must therefore have set phaseKey_ before this point.
    if ((algorithm == null) || (algorithm.equals(""))) {
      GenericSecretKey generatedKey = new GenericSecretKey();
      generatedKey.getValueLen().setLongValue(
                                                new Long(this
                                                    .getMaxSecretLength(this.phaseKey_.getKeyObject())));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("AES")) {
      AESSecretKey generatedKey = new AESSecretKey();
      // 16 bytes, which is a 128-bit key.
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("DESede")) {
      // No value length is set for DES, DESede and IDEA keys.
      return new DES3SecretKey();
    } else if (algorithm.equalsIgnoreCase("RC4")) {
      RC4SecretKey generatedKey = new RC4SecretKey();
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("DES")) {
      return new DESSecretKey();
    } else if (algorithm.equalsIgnoreCase("IDEA")) {
      return new IDEASecretKey();
    } else if (algorithm.equalsIgnoreCase("RC2")) {
      RC2SecretKey generatedKey = new RC2SecretKey();
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("RC5")) {
      RC5SecretKey generatedKey = new RC5SecretKey();
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("BLOWFISH")) {
      BlowfishSecretKey generatedKey = new BlowfishSecretKey();
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("TWOFISH")) {
      TwofishSecretKey generatedKey = new TwofishSecretKey();
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("CAST128") || algorithm.equalsIgnoreCase("CAST5")) {
      CAST128SecretKey generatedKey = new CAST128SecretKey();
      generatedKey.getValueLen().setLongValue(new Long(16));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("CAST3")) {
      CAST3SecretKey generatedKey = new CAST3SecretKey();
      // CAST3 and CAST keys get 8 bytes, while CAST128 gets 16.
      generatedKey.getValueLen().setLongValue(new Long(8));
      return generatedKey;
    } else if (algorithm.equalsIgnoreCase("CAST")) {
      CASTSecretKey generatedKey = new CASTSecretKey();
      generatedKey.getValueLen().setLongValue(new Long(8));
      return generatedKey;
    } else {
      // Unrecognized algorithm names fall back to a generic secret of the maximum secret length.
      GenericSecretKey generatedKey = new GenericSecretKey();
      generatedKey.getValueLen().setLongValue(
                                                new Long(this
                                                    .getMaxSecretLength(this.phaseKey_.getKeyObject())));
      return generatedKey;
    }
  }

  /**
   * Get the maximum byte length of the secret of a key agreement operation.
   * 
   * @param key
   *          The phase key in the context of which the maximum byte length has to be computed.
   * @return The maximum byte length of the resulting secret.
   */
  protected abstract int getMaxSecretLength(Key key);

  /**
   * Get the mechanism.
   * 
   * @return The mechanism of this key agreement operation.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Get the used mechanism infos of this class. All mechanenism features which are used are set to true.
   * 
   * @return The used mechanism features of all mechanism which are used in this class.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Built once and cached. It has one row per entry of getUsedMechanisms(), and the only feature
    // it requires is derive.
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo info = new MechanismInfo();
      info.setDerive(true);
      this.usedMechanismInfos_ = new MechanismInfo[][]{{info}};
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Get the used mechanisms of this class. Not all supported mechanisms have to be used by a class.
   * 
   * @return The used mechanisms.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // A clone with its parameters removed, so the support check compares only the mechanism type
      // and the mechanism returned by getMechanism keeps its own parameters.
      Mechanism mechanism = (Mechanism) this.getMechanism().clone();
      mechanism.setParameters(null);
      this.usedMechanisms_ = new Mechanism[]{mechanism};
    }
    return this.usedMechanisms_;
  }

  /**
   * Initialize this PKCS#11 operation.
   */
  protected void initializePkcs11Operation() {
    this.initializeSession();
    this.pkcs11OperationInitialized_ = true;
  }

  /**
   * Initialize the session for key agreement PKCS#11 operations.
   */
  protected void initializeSession() {
    try {
      // An existing session is reused; a new one is requested only when none is held.
      if (this.session_ == null) {
        this
            .session_ = (this.keyAgreementSpec_.isUseROSession()) ? this.tokenManager_.getSession(false)
                : this.tokenManager_.getSession(true);
      }

      // Runs on every call, so each derivation that needs to open a session also requests user
      // authorization.
      if (this.keyAgreementSpec_.isUseUserSession()) {
        this.tokenManager_.makeAuthorizedSession(this.session_, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initialize the software delegate (delegation to another cryptographic serivce provider).
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider dp = null;
    // Uses the delegate of the provider whose token manager was set by a PKCS#11 init; before any
    // such init, the global delegate provider is used.
    if (this.tokenManager_ != null) {
      dp = this.tokenManager_.getProvider().getDelegateProvider();
    } else {
      dp = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithmName = this.getAlgorithmName();
    this.softwareDelegate_ = dp.getKeyAgreement(algorithmName);
    // A missing delegate for this algorithm is reported as an unchecked exception.
    if (this.softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate key agreement engine for "
          + algorithmName);
    }
  }

  /**
   * This method checks whether this algorithm is supported by the token.
   * 
   * @param tm
   *          the token manager.
   * @return true if this algorithm is supported.
   */
  public boolean isSupportedBy(TokenManager tm) {
    boolean supported = true;
    try {
      supported = tm
          .isMechanismFeatureSupported(this.getUsedMechanisms(), this.getUsedMechanismFeatures());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }

  protected java.security.Key pkcs11DoPhase(java.security.Key key, boolean lastPhase)
      throws InvalidKeyException,
        IllegalStateException {
    if (!this.initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new NullPointerException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    // Only one phase is supported; lastPhase must be true. No intermediate key exists, so null is
    // returned.
    if (!lastPhase) {
      throw new IllegalStateException("Multiple phases are unsupported");
    }
    // The phase key is kept so that getDefaultSecretTemplate can size a generic secret from it.
    this.phaseKey_ = (IAIKPKCS11Key) key;
    this.checkPhaseKeyObject(this.phaseKey_.getKeyObject());
    // Marks the spec as changed by the new phase key.
    this.keyAgreementSpecChanged_ = true;
    return null;
  }

  /**
   * Generate a secret key object (session).
   * 
   * @param algorithm
   *          Generate a secret key object of this algorithn.
   * @param sensitive
   *          The created secret key should be sensitive.
   * @return The secret key object.
   */
  Key pkcs11GenerateKeyObject(String algorithm, boolean sensitive) {
    Mechanism mechanism = this.getMechanism();

    // use template if set in the spec
    Key template = null;
    // A template from the spec replaces the default one completely, so the sensitive, extractable,
    // token and private settings below are not applied to it.
    if (this.keyAgreementSpec_ != null) {
      template = (Key) this.keyAgreementSpec_.getKeyTemplate();
    }
    if (template == null) {
      iaik.pkcs.pkcs11.objects.SecretKey generatedKey = this.getDefaultSecretTemplate(algorithm);
      generatedKey.getSensitive().setBooleanValue(new Boolean(sensitive));
      generatedKey.getExtractable().setBooleanValue(new Boolean(!sensitive));
      // A session object, not stored on the token, and private.
      generatedKey.getToken().setBooleanValue(Boolean.FALSE);
      generatedKey.getPrivate().setBooleanValue(Boolean.TRUE);
      template = generatedKey;
    }

    try {
      if (!this.pkcs11OperationInitialized_) {
        this.initializePkcs11Operation();
      }
      return this.session_.deriveKey(mechanism, this.initKeyObject_, template);
    } catch (TokenException ex) {
      // On a token failure the session is disposed and the flag cleared, so the next derivation
      // starts with a new session.
      this.finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  protected byte[] pkcs11GenerateSecret() throws IllegalStateException {
    if (!this.initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    // Not sensitive, and therefore extractable in the default template, so the derived value can
    // be read back as raw bytes.
    boolean sensitive = false;
    Key secretKeyObject = this.pkcs11GenerateKeyObject(null, sensitive);

    ByteArrayAttribute value = (ByteArrayAttribute) secretKeyObject.getAttributeTable().get(
                                                                                                 Attribute.VALUE);
    byte[] secretKeyValue = null;
    if (value != null && value.isPresent() && (!value.isSensitive())) {
      secretKeyValue = value.getByteArrayValue();
    }
    return secretKeyValue;
  }

  protected SecretKey pkcs11GenerateSecret(String algorithm) throws IllegalStateException,
                                                            NoSuchAlgorithmException,
                                                            InvalidKeyException {
    if (!this.initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    // Sensitive and not extractable in the default template, so the value stays on the token and
    // only a handle is returned.
    boolean sensitive = true;
    Key secretKeyObject = this.pkcs11GenerateKeyObject(algorithm, sensitive);

    if (secretKeyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      IAIKPKCS11SecretKey resultKey = IAIKPKCS11SecretKey.create(this.tokenManager_,
                                                                 (iaik.pkcs.pkcs11.objects.SecretKey) secretKeyObject);

      // a session key stays bound to the session, which is handed over to the resulting key
      if (!secretKeyObject.getToken().getBooleanValue()) {
        resultKey.setSession(this.session_);
        this.session_ = null;
        this.pkcs11OperationInitialized_ = false;
      }
      this.tokenManager_.notifyKeyStores();
      return resultKey;
    } else {
      this.finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(
                                    "Expected a secret key, key derivation returned key: "
                                        + secretKeyObject);
    }
  }

  protected int pkcs11GenerateSecret(byte[] sharedSecret, int offset)
      throws IllegalStateException,
        ShortBufferException {
    // Routes back through engineGenerateSecret(), so the software-or-token choice made at init
    // also applies here. A null value, for example from a sensitive or absent attribute, copies
    // nothing and returns -1.
    byte[] secretValue = this.engineGenerateSecret();
    int secretLength = -1;
    if (secretValue != null) {
      secretLength = secretValue.length;
      if (sharedSecret == null) {
        throw new NullPointerException("Argument \"sharedSecret\" must not be null.");
      }
      // Example: a 32-byte buffer with offset 8 leaves 24 bytes, so a 32-byte secret throws here
      // before anything is copied.
      if (secretLength > sharedSecret.length - offset) {
        throw new ShortBufferException("Buffer too small. Bytes available: " +
            (sharedSecret.length - offset) + ", bytes needed: " + secretLength);
      }
      System.arraycopy(secretValue, 0, sharedSecret, offset, secretLength);
    }
    return secretLength;
  }

  protected void pkcs11Init(java.security.Key key, SecureRandom random) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new NullPointerException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    this.initKey_ = (IAIKPKCS11Key) key;
    // The key object is checked by the subclass before it is stored, so a rejected key leaves
    // initKeyObject_ unchanged.
    Key keyObject = this.initKey_.getKeyObject();
    this.checkInitKeyObject(keyObject);
    this.initKeyObject_ = keyObject;

    this.tokenManager_ = provider.getTokenManager();
    // The default spec has no key template (null), which makes pkcs11GenerateKeyObject build its
    // own, and it uses the default read-only and user session flags.
    this
        .keyAgreementSpec_ = new PKCS11KeyAgreementSpec(this.tokenManager_, null,
                                                       PKCS11Spec.USE_READ_ONLY_SESSION,
                                                       PKCS11Spec.USE_USER_SESSION);

    // The session is opened at init, so token or login problems show up here rather than at secret
    // generation.
    this.initializePkcs11Operation();
    // Checked by pkcs11DoPhase and the generate methods; it is set only after a successful PKCS#11
    // init.
    this.initialized_ = true;
  }

  protected void pkcs11Init(java.security.Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException,
        InvalidAlgorithmParameterException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new NullPointerException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    if (spec == null) {
      // A null spec uses the default spec and the token manager of the provider.
      this.pkcs11Init(key, random);
    } else if (spec instanceof PKCS11KeyAgreementSpec) {
      this.initKey_ = (IAIKPKCS11Key) key;
      Key keyObject = this.initKey_.getKeyObject();
      this.checkInitKeyObject(keyObject);
      this.initKeyObject_ = keyObject;
      this.keyAgreementSpec_ = (PKCS11KeyAgreementSpec) spec;
      // The token manager comes from the caller's spec, not from the provider instance used by the
      // default path.
      this.tokenManager_ = this.keyAgreementSpec_.getTokenManager();
      this.initializePkcs11Operation();
      this.initialized_ = true;
    } else {
      throw new InvalidAlgorithmParameterException(
                                                     "params must be null or instance of PKCS11KeyAgreementSpec");
    }
  }

  /**
   * Check whether the initialization key object is supported by this engine.
   * 
   * @param initKeyObject
   *          The initialization key object to be checked.
   * @throws InvalidKeyException
   *           This engine does not support the initialization key.
   */
  protected abstract void checkInitKeyObject(Key initKeyObject) throws InvalidKeyException;

  /**
   * Check whether the phase key object is supported by this engine.
   * 
   * @param phaseKeyObject
   *          The phase key object to be checked.
   * @throws InvalidKeyException
   *           This engine does not support the phase key.
   */
  protected abstract void checkPhaseKeyObject(Key phaseKeyObject) throws InvalidKeyException;
}
