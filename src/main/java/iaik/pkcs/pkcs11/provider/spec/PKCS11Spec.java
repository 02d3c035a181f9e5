package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The base of the specs that tell an engine which token to work on and what kind of
 * session to use there.
 */
public class PKCS11Spec implements AlgorithmParameterSpec {

  /**
   * Use a read-only session.
   */
  public static final boolean USE_READ_ONLY_SESSION = true;

  /**
   * Use a read-write session.
   */
  public static final boolean USE_READ_WRITE_SESSION = false;

  /**
   * Use a session in which the user is logged in.
   */
  public static final boolean USE_USER_SESSION = true;

  /**
   * The token manager of the token to work on.
   */
  protected TokenManager tokenManager_;

  /**
   * Whether to use a read-only session.
   */
  protected boolean useROSession_;

  /**
   * Whether to use a session in which the user is logged in.
   */
  protected boolean useUserSession_;

  /**
   * Creates a spec.
   *
   * @param tokenManager The token manager of the token to work on.
   * @param useROSession {@link #USE_READ_ONLY_SESSION} or {@link #USE_READ_WRITE_SESSION}.
   * @param useUserSession Whether the user must be logged in, e.g. {@link #USE_USER_SESSION}.
   */
  public PKCS11Spec(TokenManager tokenManager, boolean useROSession, boolean useUserSession) {
    tokenManager_ = tokenManager;
    useROSession_ = useROSession;
    useUserSession_ = useUserSession;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  public boolean isUseROSession() {
    return useROSession_;
  }

  public boolean isUseUserSession() {
    return useUserSession_;
  }

}
