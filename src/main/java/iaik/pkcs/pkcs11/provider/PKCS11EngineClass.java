package iaik.pkcs.pkcs11.provider;

/**
 * Implemented by every engine class of the provider, so that the provider can check
 * whether a token supports it.
 */
public interface PKCS11EngineClass {

  /**
   * Checks whether the token of the given token manager supports this engine class.
   *
   * @param tokenManager The token manager of the token.
   * @return Whether the token supports this engine class.
   */
  public boolean isSupportedBy(TokenManager tokenManager);

}
