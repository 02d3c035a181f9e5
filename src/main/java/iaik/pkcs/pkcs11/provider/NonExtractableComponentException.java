package iaik.pkcs.pkcs11.provider;

import java.security.spec.InvalidKeySpecException;

/**
 * Thrown when a key spec is requested for a token key whose components the token
 * does not reveal, e.g. because they are sensitive.
 */
public class NonExtractableComponentException extends InvalidKeySpecException {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The detail message.
   */
  public NonExtractableComponentException(String message) {
    super(message);
  }

}
