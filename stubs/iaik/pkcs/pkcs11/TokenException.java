// Stand-in for the IAIK PKCS#11 Wrapper's TokenException: written from the provider's calls, the base of the
// errors that calls to the PKCS#11 library raise.
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

  /**
   * Only a message constructor here; IAIK's TokenException also takes a wrapped exception.
   */
  public TokenException(String message) {
    super(message);
  }
}
