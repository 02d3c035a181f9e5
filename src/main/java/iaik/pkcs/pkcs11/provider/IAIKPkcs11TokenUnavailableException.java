package iaik.pkcs.pkcs11.provider;

/**
 * The token is not present or cannot be reached.
 */
public class IAIKPkcs11TokenUnavailableException extends IAIKPkcs11Exception {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The detail message.
   */
  public IAIKPkcs11TokenUnavailableException(String message) {
    super(message);
  }

}
