package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Basic implementation of a secret (symmetric) key factory.
 * <p>
 * This class supports PKCS#11 operations and also software equivalents.
 * The decision wether a PKCS#11 or a software operation is performed on
 * the specified provider depends on which type of {@link KeySpec}
 * is passed to the factory.
 * <p>If the given spec is a {@link PKCS11KeySpec}, all operations on the token
 * are performed in PKCS#11 operations. If not, an equivalent software implementation
 * is used for this operation.
 * Software emulations are obtained from the software <code>SecretKeyFactory</code> class
 * of the namesake algorithm from another provider.
 */
public abstract class PKCS11SecretKeyFactory extends SecretKeyFactorySpi implements PKCS11EngineClass
{
  /** Whether to perform debug output. */
  private final static boolean DEBUG = false;

  /** The currently associated token manager. This may be null indicating the default token manager. */
  protected TokenManager tokenManager_;
  /** The current PKCS11 session. */
  protected Session session_;
  /** Whether the PKCS#11 operation has been initialized. */
  protected boolean pkcs11OperationInitialized_;
  /** The current PKCS#11 key specification. May be null if no engine operation currently takes place. */
  protected PKCS11KeySpec pkcs11KeySpec_;
  /** The software delegate factory class. */
  protected javax.crypto.SecretKeyFactory softwareDelegate_;


  /**
   * Create the given key from the specified key spec using the given
   * key creation template from the PKCS#11 key spec.
   * @param keyTemplate
   *          The key creation template to use for the key creation.
   * @return The new <code>IAIKPKCS11Key</code> instance. If the key is not
   *         a token object, the current session is set for this key.
   * @throws InvalidKeySpecException
   *          If on creation a failure occurs.
   */
  protected Key createKey (iaik.pkcs.pkcs11.objects.Object keyTemplate) throws InvalidKeySpecException
  {
    // Opens or reuses a session chosen from pkcs11KeySpec_. That field must be set before this
    // call, or initializeSession throws.
    initializePkcs11Operation();
    iaik.pkcs.pkcs11.objects.Key generatedKey = null;
    try {
      // Throws ClassCastException if the template does not produce a key object.
      generatedKey = (iaik.pkcs.pkcs11.objects.Key)session_.createObject(keyTemplate);
    }
    catch (TokenException tokenEx) {
      // The session is released before the exception is thrown, so a failed creation does not keep
      // it held.
      finalizePkcs11Operation();

      throw new InvalidKeySpecException("The secret key could not be generated using the given key spec: "+tokenEx.toString());
    }

    IAIKPKCS11Key key = IAIKPKCS11Key.create(tokenManager_, generatedKey);
    // A key that is not a token object is a session object, so it is given the session that
    // created it.
    if (!generatedKey.getToken().getBooleanValue()) {
      key.setSession(session_);
    }

    // Clears the operation flag and drops session_. The next operation starts with no session and
    // obtains a fresh one.
    finalizePkcs11Operation();

    // inform the observing key stores
    tokenManager_.notifyKeyStores();

    return key;
  }


  /*
   * @see javax.crypto.SecretKeyFactorySpi#engineGenerateSecret(java.security.spec.KeySpec)
   */
  protected SecretKey engineGenerateSecret (KeySpec keySpec) throws InvalidKeySpecException
  {
    // get hand spec instance from global key handler
    KeySpec handedSpec = IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryGenerateSecret(getAlgorithmName(), keySpec);

    SecretKey secretKey = null;

    // Only a PKCS11KeySpec is imported on the token. Any other spec, such as a plain
    // SecretKeySpec, goes to the software delegate.
    if (handedSpec instanceof PKCS11KeySpec) {
      // normal PKCS#11 key import
      secretKey = pkcs11GenerateSecret(handedSpec);
    }
    else {
      // this will implement a software based (fall back) operation
      if (softwareDelegate_ == null) {
        // The delegate is created on first software use and then reused by all later fallback
        // calls.
        initializeSoftwareDelegate();
      }

      secretKey = softwareDelegate_.generateSecret(handedSpec);
    }

    return secretKey;
  } // engineGenerateSecret


  /*
   * @see javax.crypto.SecretKeyFactorySpi#engineGetKeySpec(javax.crypto.SecretKey, java.lang.Class)
   */
  protected KeySpec engineGetKeySpec (SecretKey key, Class keySpecClass) throws InvalidKeySpecException
  {
    KeySpec keySpec = null;

    // Only keys that live on a token are read through PKCS#11. Other keys are handed to the
    // software delegate.
    if (key instanceof IAIKPKCS11Key) {
      // normal PKCS#11 key object
      keySpec = pkcs11GetKeySpec(key, keySpecClass);
    }
    else {
      // this will implement a software based (fall back) operation
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }

      keySpec = softwareDelegate_.getKeySpec(key, keySpecClass);
    }

    return keySpec;
  } // engineGetKeySpec


  /*
   * @see javax.crypto.SecretKeyFactorySpi#engineTranslateKey(javax.crypto.SecretKey)
   */
  protected SecretKey engineTranslateKey (SecretKey key) throws InvalidKeyException
  {
    // get hand key instance from global key handler
    key = IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryTranslateKey(getAlgorithmName(), key);

    SecretKey translatedKey = null;

    // The check runs on the key returned by the global key handler, not on the caller's original
    // key.
    if (key instanceof IAIKPKCS11Key) {
      // normal PKCS#11 key object
      translatedKey = pkcs11TranslateKey(key);
    }
    else {
      // this will implement a software based (fall back) operation
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }

      translatedKey = softwareDelegate_.translateKey(key);
    }

    return translatedKey;
  } // engineTranslateKey


  /*
   * @see java.lang.Object#finalize()
   */
  protected void finalize () throws Throwable
  {
    // dispose the former session
    if (session_ != null) {
      // tokenManager_ is non-null here, because initializeSession always sets it before opening a
      // session.
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }


  /**
   * Leave the current PKCS#11 operation. If a session has been open during the operation
   * i will be invalidated and disposed.
   */
  protected void finalizePkcs11Operation ()
  {
    pkcs11OperationInitialized_ = false;
    // dispose the session
    tokenManager_.disposeSession(session_);
    session_ = null;
  }


  /**
   * Get the name of this key factories primary algorithm.
   * @return This factories algorithm name.
   */
  protected abstract String getAlgorithmName ();


  /**
   * Get the name of the software delegate algorithm.
   * @return The name of the software delegate algorithm.
   * @see javax.crypto.SecretKeyFactory#getInstance(String)
   */
  protected abstract String getSoftwareDelegateAlgorithm ();


  /**
   * Initialize the PKCS#11 operation. The token's currently set pin will be used
   * for authentication.
   */
  protected void initializePkcs11Operation ()
  {
    // Throws IAIKPkcs11Exception if no PKCS#11 key spec is set or the session cannot be obtained.
    initializeSession();

    pkcs11OperationInitialized_ = true;
  }


  /**
   * Creates a new or uses the current session based on the given key spec.
   * The key spec like any passed to the key factory is examined for an appropriate
   * session to use for the current operation. If the key spec did not request a session,
   * the method tries to use the current session. If there is no session, a new one is created.
   * Also the token manager is set according to the key spec, replacing the former one.
   */
  protected void initializeSession ()
  {
    // pkcs11KeySpec_ is set by pkcs11GenerateSecret before any PKCS#11 operation. Without it the
    // factory cannot choose a token.
    if (pkcs11KeySpec_ != null) {
      // Each operation replaces the token manager with the one named by the current spec.
      tokenManager_ = pkcs11KeySpec_.getTokenManager();
      try {
        if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
          // A new session is opened only when none is held. A held session is kept and only logged
          // in if needed.
          if (session_ == null) {
            // Read-only if the spec asks for it, read-write otherwise.
            session_ = pkcs11KeySpec_.isUseROSession() ? tokenManager_.getSession(false, true) : tokenManager_.getSession(true);
          }
          // Null is passed as the PIN, so the token's currently set PIN is used for the user
          // login.
          if (pkcs11KeySpec_.isUseUserSession()) {
            // authorize as user
            tokenManager_.makeAuthorizedSession(session_, null);
          }
        }
      }
      catch (TokenException tokenEx) {
        // TokenException is checked, so it is wrapped in the unchecked IAIKPkcs11Exception, which
        // callers up to the engine methods need not declare.
        throw new IAIKPkcs11Exception(tokenEx.toString());
      }
      return;
    }

    throw new IAIKPkcs11Exception("Key factory is not initialized properly. The key spec is not set appropriately.");
  } // initializeSession


  /**
   * Create an instance of the delegate secret key factory to be used
   * for software based (fallback) operations.
   */
  protected void initializeSoftwareDelegate ()
  {
    DelegateProvider delegateProvider = null;
    // Before any PKCS#11 operation there is no token manager, so the global delegate provider is
    // used.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithmName = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegateProvider.getSecretKeyFactory(algorithmName);

    // softwareDelegate_ stays null on failure, so the next fallback call tries to create it again.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secret key factory engine for "+algorithmName);
    }
  } // initializeSoftwareDelegate


  /**
   * Checks whether the given session fits to the given key spec.
   * The session must match the token. Also depending on the key spec
   * the session type and user access has to match the actual session.
   * @param aSession
   *          The session to be checked. If this is null <code>false</code> is returned.
   * @param someKeySpec
   *          The key spec to use for the test. If this is null <code>false</code> is returned.
   * @return <code>true</code> if the session token equals the token manager token
   *         and if the RW session flag and the user session flag matches those of the key spec.<br>
   *         <code>false</code> otherwise.
   * @throws TokenException
   *           If an unexpected error occurs accessing the session information
   *           from the token.
   */
  protected boolean isSessionAppropriate (Session aSession, PKCS11KeySpec someKeySpec) throws TokenException
  {
    boolean appropriate = false;

    // A null session or null spec yields false, which makes the caller set up the session.
    if ((aSession != null) && (someKeySpec != null)) {
      // get session information
      SessionInfo sessionInfo = aSession.getSessionInfo();
      Token sessionToken = aSession.getToken();
      // check whether there is an authorized session
      State state = sessionInfo.getState();
      // Only the two user-function states count as logged in. Public and security-officer states
      // count as not logged in.
      boolean userSession = state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS);

      // check session properties
      appropriate = sessionToken.equals(tokenManager_.getToken()) && 
                    sessionInfo.isRwSession() != someKeySpec.isUseROSession() && 
                    userSession == someKeySpec.isUseUserSession();
    }

    return appropriate;
  } // isSessionAppropriate


  /**
   * This key factory can be used with all token managers.
   * This method will always return <code>true</code>!
   * @param tokenManager
   *          The token manager this key factory should support.
   * @return Returns always <code>true</code>.
   */
  public boolean isSupportedBy (TokenManager tokenManager)
  {
    // There is no per-token restriction, since software fallback covers tokens that cannot do the
    // operation.
    return true;
  }


  /**
   * Generate a key according to the given key spec.
   * The resulting key object has the settings of the given key spec
   * as specified in the documentation for the spec.
   * @param keySpec
   *          The PKCS#11 spec (containing the token manager) to be used for
   *          key generation.
   * @return The resulting key.
   * @throws InvalidKeySpecException
   *           If the given key spec cannot be used to generate the key.
   * @throws NullPointerException
   *           If the given key spec is null.
   */
  protected abstract SecretKey pkcs11GenerateSecret (KeySpec keySpec) throws InvalidKeySpecException;


  /**
   * Extract the key material from the given PKCS#11 key and return
   * a key spec according to requested <code>keySpecClass</code>.
   * @param secretKey
   *          The PKCS#11 key object to extract the material from.
   * @param keySpecClass
   *          The requested key spec class.
   * @return The key spec instance containing the requested key material.
   * @throws InvalidKeySpecException
   *           If the key material could not be extracted from the specified
   *           key with respect to the key spec class.
   * @throws NullPointerException
   *           If the given key or the key spec class are null.
   */
  protected abstract KeySpec pkcs11GetKeySpec (SecretKey secretKey, Class keySpecClass) throws InvalidKeySpecException;


  /**
   * Translates the given key t a new key that can be used by this key factory.
   * <p/><em>This engine implementation will return the key itself.</em>
   * @param key
   *          The key to be translated.
   * @return The key itself.
   * @throws InvalidKeyException
   *           Never. This method will always succeed.
   */
  protected SecretKey pkcs11TranslateKey (SecretKey key) throws InvalidKeyException
  {
    return key;
  }
}
