package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Abstract PKCS#11 provider wrapper implementation of KeyGeneratorSpi.
 * 
 * @see KeyGeneratorSpi
 * @see PKCS11EngineClass
 */
public abstract class PKCS11KeyGenerator extends KeyGeneratorSpi implements PKCS11EngineClass {
    /**
     * Debug this class?
     */
    private static final boolean DEBUG = false;
    
    /**
     * The encapsuling TokenManager.
     */
    protected TokenManager tokenManager_;
    
    /**
     * The session used for the key generation.
     */
    protected Session session_;
    
    /**
     * A holder for the initialization parameters of this key generator.
     */
    protected PKCS11KeyGenerationSpec keyGenerationSpec_;
    
    /**
     * Flag indicating whether this key generator is already initialized or not.
     */
    protected boolean initialized_;
    
    /**
     * Flag indicating whether the PKCS#11 operation is initalized or not.
     */
    protected boolean pkcs11OperationInitialized_;
    
    /**
     * The mechanism used by this key generator.
     */
    protected Mechanism[] usedMechanisms_;
    
    /**
     * The required mechanism features of this generator.
     */
    protected MechanismInfo[][] usedMechanismInfos_;
    
    /**
     * Generates a secret key object for the provided algorithm.
     * 
     * @return the new secret key generated.
     */
    protected SecretKey engineGenerateKey()
    {
        // The default init builds its template with key size -1, meaning no explicit size was
        // requested.
        if (initialized_ == false)
            // we make sure we are initialized. So if engineInit() has not yet
            // been called, we call engineInit() without parameter,
            // and a default key size will be use then
            engineInit(-1, null);
      
        if (DEBUG)
            System.out.println("PKCS11SecretKeyGenerator: Creating new " + getAlgorithmName());
      
        Mechanism mechanism = null;
        iaik.pkcs.pkcs11.objects.SecretKey handle = null;
        iaik.pkcs.pkcs11.objects.SecretKey template = null;
        mechanism = getMechanism();
        // Template fixed at init time; every key from this generator gets the same attributes.
        template = keyGenerationSpec_.getKeyTemplate();
      
        if (DEBUG)
            System.out.println("PKCS11SecretKeyGenerator: Creating new Key on Token...");
        try
        {
            // engineInit opens the session, but each generated key closes it again, so the second
            // and later calls open a new one here.
            if (pkcs11OperationInitialized_ == false)
            {
                initializePkcs11Operation();
            }
            handle = (iaik.pkcs.pkcs11.objects.SecretKey)session_.generateKey(mechanism, template);
        }
        catch (iaik.pkcs.pkcs11.TokenException ex)
        {
            // The session is released on failure, so none is left open; the next call opens a new
            // one.
            finalizePkcs11Operation();
            if (DEBUG)
                ex.printStackTrace();
            throw new IAIKPkcs11Exception(ex.toString());
        }
      
        if (DEBUG)
            System.out.println("PKCS11SecretKeyGenerator: Creating Provider Key object...");
        // Wraps the token object handle in a provider key bound to this token manager.
        IAIKPKCS11SecretKey generatedKey = IAIKPKCS11SecretKey.create(tokenManager_, handle);
        // Take care that keys residing on external tokens are unavailable after closing
        // the engine. That's why we let them "know" our session
        if (!handle.getToken().getBooleanValue())
        {
            generatedKey.setSession(session_);
        }
        // The session is closed after every key, so no session is held between calls.
        finalizePkcs11Operation();
        // update all token instances of all known keystores
        // with a new token present
        if (DEBUG)
            System.out.println("PKCS11SecretKeyGenerator: updating keystores...");
        // Key stores are told about the new object only after the key exists on the token.
        tokenManager_.notifyKeyStores();
      
        if (DEBUG)
            System.out.println("PKCS11SecretKeyGenerator: Done!");
        return generatedKey;
    }

    /**
     * Initializes this key generator with a source of randomness and a requested keysize.
     * 
     * @param keysize the desired keysize for the generated key.
     * @param random the random number generator.
     * @throws InvalidParameterException if one of the parameters is invalid.
     */
    protected void engineInit(int keysize, SecureRandom random) throws InvalidParameterException
    {
        // Search for PKCS#11 provider.
        IAIKPkcs11 providerInstance = IAIKPkcs11.getProviderInstance(1);
        // Without a provider instance there is no token manager to build the spec from.
        if (providerInstance == null)
            throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
        // create a secret key holding the desired parameters
        iaik.pkcs.pkcs11.objects.SecretKey template =
                IAIKPkcs11.getGlobalKeyHandler().getKeyGeneratorTemplate(getAlgorithmName(), keysize);

        // create the holder object
        PKCS11KeyGenerationSpec spec =
            new PKCS11KeyGenerationSpec(
                providerInstance.getTokenManager(),
                template,
                PKCS11Spec.USE_READ_ONLY_SESSION,
                PKCS11Spec.USE_USER_SESSION);
        try
        {
            // The random source is not passed on; key material comes from the token's generateKey.
            // This path shares the session setup with the spec overload.
            engineInit(spec, null);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            // IAIKPkcs11Exception is unchecked, which lets this method keep its declared
            // signature.
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Initializes this key generator with a source of randomness. The implementation should default to a reasonable
     * value.
     * 
     * @param random the random number generator.
     */
    protected void engineInit(SecureRandom random)
    {
        // we do not have any sane key size information
        engineInit(-1, random);
    }

    /**
     * Initializes this key generator with a set of algorithm specific parameters and a source of randomness. Some key
     * generators require a key generation according to some algorithm parameters. With this method, these parameter can
     * be set.
     * 
     * @param params the parameters.
     * @param random the random number generator.
     * @exception InvalidAlgorithmParameterException if the parameters are inappropriate for this key generator.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // A caller's spec is used as given; any other params, including null, go to the global key
        // handler to build a template.
        if (params != null && params instanceof PKCS11KeyGenerationSpec) keyGenerationSpec_ =
            (PKCS11KeyGenerationSpec)params;
        else
        {
            // Search for PKCS#11 provider.
            IAIKPkcs11 providerInstance = IAIKPkcs11.getProviderInstance(1);
            // create a secret key holding the desired parameters
            iaik.pkcs.pkcs11.objects.SecretKey template =
                IAIKPkcs11.getGlobalKeyHandler().getKeyGeneratorTemplate(getAlgorithmName(), params);

            // create the holder object
            keyGenerationSpec_ =
                new PKCS11KeyGenerationSpec(
                    providerInstance.getTokenManager(),
                    template,
                    PKCS11Spec.USE_READ_ONLY_SESSION,
                    PKCS11Spec.USE_USER_SESSION);
        }
        // The token manager always comes from the spec, so a caller's spec decides which token is
        // used.
        tokenManager_ = keyGenerationSpec_.getTokenManager();
        // initialize the PKCS#11 operation now
        initializePkcs11Operation();
        // Set only after the session opens, so a failed init leaves the generator uninitialized.
        initialized_ = true;
    }

    /**
     * If open, close the current session.
     * 
     * @exception Throwable if finalize fails.
     */
    protected void finalize() throws Throwable
    {
        // Releases a session still open, for example after init when no key was ever generated.
        if (session_ != null)
            tokenManager_.disposeSession(session_);
        super.finalize();
    }

    /**
     * Get the algorithm name for this key generator.
     * 
     * @return the algorithm name
     */
    protected abstract String getAlgorithmName();

    /**
     * Get the mechanism code for this key generation.
     * 
     * @return the mechanism code
     */
    protected abstract Mechanism getMechanism();

    /**
     * Get the features of the mechanism used for key generation by this instance.
     */
    protected MechanismInfo[][] getUsedMechanismFeatures()
    {
        // Built once and cached; the token must offer the generate feature for the mechanism.
        if (usedMechanismInfos_ == null)
        {
            MechanismInfo mechFeature = new MechanismInfo();
            mechFeature.setGenerate(true);
            usedMechanismInfos_ = new MechanismInfo[][] { {
                mechFeature
            }
            };
        }
        return usedMechanismInfos_;
    }

    /**
     * Get the mechanisms used by this key generator.
     * 
     * @return the array of mechanisms used by this key generator.
     */
    protected Mechanism[] getUsedMechanisms()
    {
        if (usedMechanisms_ == null)
        {
            // Cloned so that clearing the parameters leaves the shared mechanism from getMechanism
            // unchanged.
            Mechanism mechanism = (Mechanism)getMechanism().clone();
            // for key generation, we do not need the mechanism parameters
            mechanism.setParameters(null);
            usedMechanisms_ = new Mechanism[] { mechanism };
        }
        return usedMechanisms_;
    }

    /**
     * Opens a PKCS#11 session and logs in to it, if necessary.
     * 
     * @throws java.security.ProviderException if it fails.
     */
    protected void initializePkcs11Operation()
    {
        initializeSession();
        // Set only if initializeSession returned without throwing.
        pkcs11OperationInitialized_ = true;
    }

    /**
     * Opens a PKCS#11 session.
     * 
     * @throws java.security.ProviderException if it fails.
     */
    protected void initializeSession()
    {
        try
        {
            // An open session is reused; a new one is opened only when none is held.
            if (session_ == null)
            {
                session_ =
                    keyGenerationSpec_.isUseROSession()
                        ? tokenManager_.getSession(false)
                        : tokenManager_.getSession(true);
            }
            // Login is requested on every call, even on a reused session.
            if (keyGenerationSpec_.isUseUserSession())
            {
                tokenManager_.makeAuthorizedSession(session_, null);
            }

        }
        catch (TokenException ex)
        {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Check if the given token manager supports this key generator.
     * 
     * @param tokenManager the token manager
     * 
     * @return true if supported, false if not
     */
    public boolean isSupportedBy(TokenManager tokenManager)
    {
        boolean isMechOK = false;
        try
        {
            // A token error counts as unsupported instead of being thrown to the caller.
            isMechOK = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
        }
        catch (TokenException ex)
        {
            isMechOK = false;
        }
        return isMechOK;
    }

    protected void finalizePkcs11Operation()
    {
        // Clearing session_ makes the next initializeSession open a new session instead of reusing
        // the disposed one.
        pkcs11OperationInitialized_ = false;
        tokenManager_.disposeSession(session_);
        session_ = null;
    }
}
