/*
 * Logs the user in and out and changes the PIN on a token session, borrowing a session from the
 * token manager when the caller passes none and disposing of it afterwards. Token errors about the
 * PIN are turned into IAIKPkcs11AuthenticationException by authenticationError.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * The default login manager: it logs the user in on the token with the PIN it is given.
 */
public class DefaultLoginManager implements LoginManager {

  public void loginUser(TokenManager tokenManager, Session session, char[] pin) throws TokenException {
    Session loginSession = (session != null) ? session : tokenManager.getSession(false);
    try {
      loginSession.login(PKCS11Constants.CKU_USER, pin);
    } catch (PKCS11Exception ex) {
      // Being logged in already counts as success, so repeated logins do no harm.
      if (ex.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
        throw authenticationError(ex);
      }
    } finally {
      // Only a borrowed session is disposed; a caller's session stays open.
      if (session == null) {
        tokenManager.disposeSession(loginSession);
      }
    }
  }

  public void logout(TokenManager tokenManager, Session session) throws TokenException {
    Session logoutSession = (session != null) ? session : tokenManager.getSession(false);
    try {
      logoutSession.logout();
    } catch (PKCS11Exception ex) {
      // Not being logged in counts as success here.
      if (ex.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
        throw ex;
      }
    } finally {
      if (session == null) {
        tokenManager.disposeSession(logoutSession);
      }
    }
  }

  public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin)
      throws TokenException {
    // Unlike the other methods it borrows no session, so session must not be null.
    try {
      session.setPIN(oldPin, newPin);
    } catch (PKCS11Exception ex) {
      throw authenticationError(ex);
    }
  }

  /**
   * Turns an error about the PIN into an IAIKPkcs11AuthenticationException.
   *
   * @param ex The error of the token.
   * @return The exception to throw.
   */
  protected TokenException authenticationError(PKCS11Exception ex) {
    long code = ex.getErrorCode();
    // These four PIN errors are thrown here as the runtime IAIKPkcs11AuthenticationException; any
    // other error is returned for the caller to throw.
    if ((code == PKCS11Constants.CKR_PIN_INCORRECT) || (code == PKCS11Constants.CKR_PIN_INVALID)
        || (code == PKCS11Constants.CKR_PIN_LEN_RANGE) || (code == PKCS11Constants.CKR_PIN_LOCKED)) {
      throw new IAIKPkcs11AuthenticationException("The user could not be logged in: " + ex);
    }
    return ex;
  }

}
