package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Abstract PKCS#11 provider wrapper implementation of KeyGeneratorSpi for key derivation.
 * 
 * @see KeyGeneratorSpi
 * @see PKCS11EngineClass
 * 
 */
public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator
{
  /**
   * Debug this class?
   */
  private static final boolean DEBUG = false;

  /**
   * Create a new PKCS#11 abstract secret key derivator
   */
  public PKCS11KeyDerivation()
  {
    super();
  }

  /**
   * Generates a secret key object for the provided algorithm.
   * 
   * @return the new secret key generated.
   */
  protected SecretKey engineGenerateKey()
  {
    // Unlike plain generation there is no default init here, because a base key can only come from
    // a derivation spec.
    if (initialized_ == false) throw new IllegalStateException("Key generator (derivator) not initialized!");

    Mechanism mechanism = null;
    iaik.pkcs.pkcs11.objects.SecretKey handle = null;
    // This cast holds because engineInit accepts nothing but a PKCS11KeyDerivationSpec.
    PKCS11KeyDerivationSpec derivationSpec = (PKCS11KeyDerivationSpec)this.keyGenerationSpec_;
    mechanism = getMechanism();
    iaik.pkcs.pkcs11.objects.SecretKey baseKey = derivationSpec.getBaseKey();
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = derivationSpec.getKeyTemplate();

    if (DEBUG) {
      System.out.println("PKCS11SecretKeyDerivator: Deriving key on Token...");
    }
    try {
      // The session is opened in engineInit and closed after each key, so every later call opens a
      // new one.
      if (pkcs11OperationInitialized_ == false) {
        initializePkcs11Operation();
      }
      // The token derives the new key from the base key; the template sets the new key's
      // attributes.
      handle = (iaik.pkcs.pkcs11.objects.SecretKey)session_.deriveKey(mechanism, baseKey, keyTemplate);

    } catch (iaik.pkcs.pkcs11.TokenException ex) {
      // The session is released on failure too, so a later call starts with a new session.
      finalizePkcs11Operation();
      if (DEBUG) {
        ex.printStackTrace();
      }
      throw new IAIKPkcs11Exception(ex.toString());
    }

    if (DEBUG) {
      System.out.println("PKCS11SecretKeyDerivator: Creating Provider Key object...");
    }
    IAIKPKCS11SecretKey derivedKey = IAIKPKCS11SecretKey.create(tokenManager_, handle);
    // Take care that keys residing on external tokens are unavailable
    // after closing
    // the engine. That's why we let them "know" our session
    if (!handle.getToken().getBooleanValue()) {
      derivedKey.setSession(session_);
    }
    finalizePkcs11Operation();
    // update all token instances of all known keystores
    // with a new token present
    if (DEBUG) {
      System.out.println("PKCS11SecretKeyDerivator: updating keystores...");
    }
    tokenManager_.notifyKeyStores();

    if (DEBUG) {
      System.out.println("PKCS11SecretKeyDerivator: Done!");
    }
    return derivedKey;
  }

  /**
   * Not supported for key derivation; always throws an UnsupportedOperationException.
   * 
   * @param keysize the desired keysize for the generated key.
   * @param random the random number generator.
   */
  protected void engineInit(int keysize, SecureRandom random)
  {
    // A key size alone cannot name a base key, so derivation refuses this form of init.
    throw new UnsupportedOperationException("This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Not supported for key derivation; always throws an UnsupportedOperationException.
   * 
   * @param random the random number generator.
   */
  protected void engineInit(SecureRandom random)
  {
    throw new UnsupportedOperationException("This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Initializes this key generator with a set of algorithm specific parameters and a source of randomness. Some key
   * generators require a key derivation according to some algorithm parameters. With this method, these parameter can
   * be set.
   * 
   * @param params the parameters.
   * @param random the random number generator.
   * @exception InvalidAlgorithmParameterException if the parameters are not an instance of PKCS11KeyDerivationSpec.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
  {
    // Only a derivation spec is accepted; null and every other spec type are rejected.
    if (params != null && params instanceof PKCS11KeyDerivationSpec) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException("params must be null or instance of PKCS11KeyDerivationSpec");
    }
  }

  /**
   * Get the features of the mechanism used for key derivation by this instance.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    // Built once and cached; the token must offer the derive feature, not generate.
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechFeature = new MechanismInfo();
      mechFeature.setDerive(true);
      usedMechanismInfos_ = new MechanismInfo[][] { {
          mechFeature
      }
      };
    }
    return usedMechanismInfos_;
  }
}
