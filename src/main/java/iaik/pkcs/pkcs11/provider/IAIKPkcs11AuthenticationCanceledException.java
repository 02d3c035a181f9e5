package iaik.pkcs.pkcs11.provider;

/**
 * The user canceled the authentication at the token.
 */
public class IAIKPkcs11AuthenticationCanceledException extends IAIKPkcs11Exception {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The detail message.
   */
  public IAIKPkcs11AuthenticationCanceledException(String message) {
    super(message);
  }

}
