/*
 * Base KeyFactorySpi that routes each call to either a token path or a software delegate. Generate
 * and translate calls first pass their input through the global key handler. A PKCS11KeySpec
 * result, or an IAIKPKCS11Key for getKeySpec and translate, goes to the subclass's pkcs11 methods.
 * Anything else goes to a delegate KeyFactory that is created lazily on first use and then reused.
 * createKey does the token work: it opens a session chosen by pkcs11KeySpec_, creates the object,
 * wraps it, gives the session back and notifies key stores. Subclasses therefore must set
 * pkcs11KeySpec_ before calling createKey.
 */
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
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public abstract class PKCS11KeyFactory
	extends KeyFactorySpi
	implements PKCS11EngineClass
{
  
  private static final boolean DEBUG = false;

  /** PKCS#8 PrivateKeyInfo version */
  public static final int                 PKCS8_VERSION = 0;

  /**
   * Overwritten from the key spec on each session setup; while still null,
   * initializeSoftwareDelegate falls back to the global delegate provider.
   */
  protected TokenManager                   tokenManager_;
  
  /**
   * Session used for performing key generations etc.
   */
  protected Session                        session_;

  /**
   * Whether a PKCS#11 operation is currently initialized.
   */
  protected boolean                        pkcs11OperationInitialized_;
  
  /** The key specification. */
  protected PKCS11KeySpec                  pkcs11KeySpec_;
  
  /** Delegate engine used for software algorithms */ 
  protected KeyFactory softwareDelegate_;
  
  public PKCS11KeyFactory ()
  {
    super ();
    
  }
  
  /**
   * Every token manager is accepted.
   */
  public boolean isSupportedBy (TokenManager tokenManager)
  {
    // supports basically all PKCS#11 tokens, even when certain algorithms are 
    // not supported by the token and thus will be simulated in software.
    return true;
  }

  protected abstract String getAlgorithmName ();
  
  /**
   * Pairs initializePkcs11Operation with finalizePkcs11Operation on both the success path and the
   * TokenException path, so the session is handed back in either case.
   */
  protected Key createKey (iaik.pkcs.pkcs11.objects.Object template)
    throws InvalidKeySpecException
  {
    initializePkcs11Operation();

    iaik.pkcs.pkcs11.objects.Key generatedPkcs11Key = null;
    
    try {
      generatedPkcs11Key = (iaik.pkcs.pkcs11.objects.Key)session_.createObject(template);
    } catch (TokenException te) {
      finalizePkcs11Operation();
      throw new InvalidKeySpecException ("Key could not be generated using the " +
      "given key spec: " + te.toString());
    }
    
    // The created object is wrapped together with the token manager that owns its token.
    IAIKPKCS11Key resultKey = IAIKPKCS11Key.create(tokenManager_, generatedPkcs11Key);

    // if the retrieved key is a session key, set the current session
    // to be able to protect the key object.
    if (!generatedPkcs11Key.getToken().getBooleanValue()) {
      resultKey.setSession(session_);
    }

    // Clears session_, so the next createKey starts with a fresh session request.
    finalizePkcs11Operation();
    
    // notify all listeners that the token contents have changed
    tokenManager_.notifyKeyStores();
    
    return resultKey;
  }

  protected abstract String getSoftwareDelegateAlgorithm ();

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // The handler may replace the spec, and its result, not the original argument, decides the
    // route.
    KeySpec spec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePrivate(getAlgorithmName(), keySpec); 

    PrivateKey result;
    
    if (spec instanceof PKCS11KeySpec)
      result = pkcs11GeneratePrivate(spec);
    else {
      // The delegate is created once per factory instance and reused for later calls.
      if (softwareDelegate_ == null) initializeSoftwareDelegate();
      result = softwareDelegate_.generatePrivate(spec);
    }
    
    return result;
  }

  protected abstract PrivateKey pkcs11GeneratePrivate(KeySpec keySpec)
  throws InvalidKeySpecException;

  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    KeySpec spec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePublic(getAlgorithmName(), keySpec); 

    PublicKey result;
    
    if (spec instanceof PKCS11KeySpec)
      result = pkcs11GeneratePublic(spec);
    else {
      if (softwareDelegate_ == null) initializeSoftwareDelegate();
      result = softwareDelegate_.generatePublic(spec);
    }
    
    return result;
  }

  protected abstract PublicKey pkcs11GeneratePublic(KeySpec keySpec)
  throws InvalidKeySpecException;

  /**
   * Unlike the generate and translate paths, this one does not consult the global key handler.
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)
    throws InvalidKeySpecException
  {
    KeySpec spec;
    
    if (key instanceof IAIKPKCS11Key)
      spec = pkcs11GetKeySpec(key, keySpecClass);
    else {
      if (softwareDelegate_ == null) initializeSoftwareDelegate();
      spec = softwareDelegate_.getKeySpec(key, keySpecClass);
    }
    
    return spec;
  }

  protected abstract KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
    throws InvalidKeySpecException;

  protected Key engineTranslateKey(Key key)
    throws InvalidKeyException
  {
    Key handedKey = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryTranslateKey(getAlgorithmName(), key); 

    Key result;
    
    if (handedKey instanceof IAIKPKCS11Key)
      result = pkcs11TranslateKey(handedKey);
    else {
      if (softwareDelegate_ == null) initializeSoftwareDelegate();
      result = softwareDelegate_.translateKey(handedKey);
    }
    
    return result;
  }

  /**
   * Token keys are returned unchanged unless a subclass overrides this.
   */
  protected Key pkcs11TranslateKey(Key key)
    throws InvalidKeyException
  {
    return key;
  }

  protected void initializePkcs11Operation ()
  {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Uses the delegate provider of the token manager's provider when a token manager is known,
   * otherwise the global one. A missing delegate factory raises the unchecked IAIKPkcs11Exception.
   */
  protected void initializeSoftwareDelegate ()
  {
    DelegateProvider delegateProvider;
    
    if (tokenManager_ != null)
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    else
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    
    String algorithm = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegateProvider.getKeyFactory(algorithm);
    
    if (softwareDelegate_ == null)
      throw new IAIKPkcs11Exception("Could not get delegate key factory engine for " + algorithm);
  }

  /**
   * Requires pkcs11KeySpec_ to be set. If the current session does not fit the spec, a new one is
   * requested only when none is held; an existing but unfitting session is kept and, for user
   * sessions, only re-authorized. TokenException is rethrown unchecked.
   */
  protected void initializeSession ()
  {
    if (pkcs11KeySpec_ != null) {
      tokenManager_ = pkcs11KeySpec_.getTokenManager();
      try {        
        if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
          if (session_ == null) {
            // get a session of the kind requested by the key spec
            session_ = (pkcs11KeySpec_.isUseROSession()) ? 
                        tokenManager_.getSession(false, true) :
                        tokenManager_.getSession(true);
          }
          if (pkcs11KeySpec_.isUseUserSession()) {
            tokenManager_.makeAuthorizedSession(session_, null);
          }
        }
      } catch (TokenException te) {
        throw new IAIKPkcs11Exception(te.toString());
      }
    } else {
      throw new IAIKPkcs11Exception("Key factory is not initialized properly. " + 
                                    "The key spec is not set appropriately.");
    }
  }


  /**
   * A session fits when it belongs to the token manager's token, its read/write flag is the
   * opposite of the spec's read-only flag, and it is logged in as user exactly when the spec asks
   * for a user session. Example: the spec asks for a read-only user session, and the session is
   * read-only in state RO_USER_FUNCTIONS. Then false != true holds and true == true holds, so it
   * fits.
   */
  protected boolean isSessionAppropriate (Session session, PKCS11KeySpec keySpec)
    throws TokenException
  {
    // returns false, if no session or no key spec is given
    boolean goodSession = false;
    
    if ((session != null) && (keySpec != null)) {
      SessionInfo si = session.getSessionInfo();
      Token token = session.getToken();

      State state = si.getState();
      boolean sessionIsAuthorized = (state.equals(State.RO_USER_FUNCTIONS)) ||
                                    (state.equals(State.RW_USER_FUNCTIONS));
      
      // check, if the session is sufficient for the chosen operation
      goodSession = 
        (token.equals(tokenManager_.getToken())) &&
        (si.isRwSession() != keySpec.isUseROSession()) &&
        (sessionIsAuthorized == keySpec.isUseUserSession());
    }

    return goodSession;
  }


  /**
   * Hands the session back and clears the field; createKey calls this on both of its exit paths.
   */
  protected void finalizePkcs11Operation ()
  {
    // give session back to token manager, so that it can be reused
    // for other operations.

    pkcs11OperationInitialized_ = false;

    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Gives back a session that was still held when the factory is collected, as happens when an
   * operation did not reach finalizePkcs11Operation.
   */
  protected void finalize ()
    throws Throwable
  {
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    
    super.finalize();
  }

}
