package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * Logs the user in and out of the token of a token manager and changes the user PIN.
 * The provider creates the class named in its property <code>LOGIN_MANAGER</code>.
 */
public interface LoginManager {

  /**
   * Logs the user in.
   *
   * @param tokenManager The token manager of the token.
   * @param session The session to log in with, may be <code>null</code>.
   * @param pin The user PIN.
   * @exception TokenException If the token reports an error.
   * @exception IAIKPkcs11AuthenticationException If the PIN is wrong.
   */
  public void loginUser(TokenManager tokenManager, Session session, char[] pin) throws TokenException;

  /**
   * Logs the user out.
   *
   * @param tokenManager The token manager of the token.
   * @param session The session to log out with, may be <code>null</code>.
   * @exception TokenException If the token reports an error.
   */
  public void logout(TokenManager tokenManager, Session session) throws TokenException;

  /**
   * Changes the user PIN.
   *
   * @param tokenManager The token manager of the token.
   * @param session A read-write session.
   * @param oldPin The current user PIN.
   * @param newPin The new user PIN.
   * @exception TokenException If the token reports an error.
   * @exception IAIKPkcs11AuthenticationException If the old PIN is wrong.
   */
  public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin)
      throws TokenException;

}
