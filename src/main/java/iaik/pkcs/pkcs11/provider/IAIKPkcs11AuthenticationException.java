package iaik.pkcs.pkcs11.provider;

/**
 * The user could not be authenticated at the token, e.g. because of a wrong PIN.
 */
public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The detail message.
   */
  public IAIKPkcs11AuthenticationException(String message) {
    super(message);
  }

}
