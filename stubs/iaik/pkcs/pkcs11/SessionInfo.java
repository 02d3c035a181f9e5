// Stand-in for the IAIK PKCS#11 Wrapper's SessionInfo: written from the provider's calls, what C_GetSessionInfo
// tells of a session (CK_SESSION_INFO).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Unlike the wrapper's SessionInfo, there is no slot ID or device error.
 */
public class SessionInfo {

  protected State state_;
  protected long flags_;

  SessionInfo(CK_SESSION_INFO info) {
    state_ = new State(info.state.longValue());
    flags_ = info.flags.longValue();
  }

  public State getState() {
    return state_;
  }

  public boolean isRwSession() {
    return (flags_ & PKCS11Constants.CKF_RW_SESSION) != 0;
  }
}
