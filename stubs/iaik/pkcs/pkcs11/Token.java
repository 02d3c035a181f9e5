// Stand-in for the IAIK PKCS#11 Wrapper's Token: written from the provider's calls, the token in a slot: its info,
// its mechanisms and sessions with it. Tokens of equal slots are equal.
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Token {

  protected Slot slot_;

  Token(Slot slot) {
    slot_ = slot;
  }

  protected PKCS11 pkcs11() {
    return slot_.module_.pkcs11_;
  }

  protected NativeLong slotID() {
    return new NativeLong(slot_.slotID_);
  }

  public TokenInfo getTokenInfo() throws TokenException {
    PKCS11.CK_TOKEN_INFO info = new PKCS11.CK_TOKEN_INFO();
    PKCS11.check(pkcs11().C_GetTokenInfo(slotID(), info));
    return new TokenInfo(info);
  }

  public Mechanism[] getMechanismList() throws TokenException {
    long[] codes = PKCS11.ulongs((pointer, count) -> pkcs11().C_GetMechanismList(slotID(), pointer, count));
    Mechanism[] mechanisms = new Mechanism[codes.length];
    for (int i = 0; i < codes.length; i++) {
      mechanisms[i] = new Mechanism(codes[i]);
    }
    return mechanisms;
  }

  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    PKCS11.CK_MECHANISM_INFO info = new PKCS11.CK_MECHANISM_INFO();
    PKCS11.check(pkcs11().C_GetMechanismInfo(slotID(), new NativeLong(mechanism.getMechanismCode()), info));
    return new MechanismInfo(info.ulMinKeySize.longValue(), info.ulMaxKeySize.longValue(), info.flags.longValue());
  }

  // C_OpenSession; application and notify callbacks are not passed on (NULL)
  public Session openSession(boolean serialSession, boolean rwSession, java.lang.Object application,
                             java.lang.Object notify) throws TokenException {
    long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0L)
        | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0L);
    NativeLongByReference handle = new NativeLongByReference();
    // Unlike the IAIK wrapper, which hands a given Notify on to the token as the session's
    // callback, this stub drops both arguments, so the caller never receives a notification.
    PKCS11.check(pkcs11().C_OpenSession(slotID(), new NativeLong(flags), null, null, handle));
    return new Session(this, handle.getValue().longValue());
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof Token && ((Token) other).slot_.equals(slot_);
  }

  public int hashCode() {
    return slot_.hashCode();
  }
}
