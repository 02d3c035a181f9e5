package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A random number generator that takes its bytes from the token, or from the software
 * delegate if the token has no random number generator and delegation is enabled.
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements PKCS11EngineClass {

  /**
   * The token manager of the token.
   */
  protected TokenManager tokenManager_;

  /**
   * Whether the software delegate makes the random bytes.
   */
  protected boolean useSoftwareDelegation_;

  /**
   * The software random number generator, if it is used.
   */
  protected SecureRandom softwareDelegate_;

  /**
   * Creates a generator on the token of the first provider instance.
   *
   * @exception IAIKPkcs11Exception If there is no provider instance or the token has no generator.
   */
  public PKCS11RandomSpi() throws IAIKPkcs11Exception {
    this(firstTokenManager());
  }

  /**
   * Creates a generator on the token of the given token manager.
   *
   * @param tokenManager The token manager.
   * @exception IAIKPkcs11Exception If the token has no generator and delegation is disabled.
   */
  public PKCS11RandomSpi(TokenManager tokenManager) throws IAIKPkcs11Exception {
    tokenManager_ = tokenManager;
    if (!isSupportedBy(tokenManager)) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The token has no random number generator and software delegation is disabled.");
      }
      useSoftwareDelegation_ = true;
      softwareDelegate_ = tokenManager.getProvider().getDelegateProvider().getSecureRandom(null);
    }
  }

  private static TokenManager firstTokenManager() {
    IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    return provider.getTokenManager();
  }

  public boolean isSupportedBy(TokenManager tokenManager) {
    try {
      return tokenManager.getToken().getTokenInfo().isRNG();
    } catch (TokenException ex) {
      return false;
    }
  }

  protected void engineSetSeed(byte[] seed) {
    if (useSoftwareDelegation_) {
      softwareDelegate_.setSeed(seed);
      return;
    }
    Session session = null;
    try {
      session = tokenManager_.getSession(false);
      session.seedRandom(seed);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      tokenManager_.disposeSession(session);
    }
  }

  protected void engineNextBytes(byte[] bytes) {
    if (useSoftwareDelegation_) {
      softwareDelegate_.nextBytes(bytes);
      return;
    }
    Session session = null;
    try {
      session = tokenManager_.getSession(false);
      System.arraycopy(session.generateRandom(bytes.length), 0, bytes, 0, bytes.length);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      tokenManager_.disposeSession(session);
    }
  }

  protected byte[] engineGenerateSeed(int numBytes) {
    byte[] seed = new byte[numBytes];
    engineNextBytes(seed);
    return seed;
  }

}
