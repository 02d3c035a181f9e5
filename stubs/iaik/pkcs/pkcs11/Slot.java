// Stand-in for the IAIK PKCS#11 Wrapper's Slot: written from the provider's calls, a slot of a module, by its ID.
// Slots of the same module and ID are equal (the provider keeps used slots in sets).
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

/**
 * Unlike the wrapper's Slot, there is no getModule(); module_ is read directly.
 */
public class Slot {

  protected Module module_;
  protected long slotID_;

  Slot(Module module, long slotID) {
    module_ = module;
    slotID_ = slotID;
  }

  public long getSlotID() {
    return slotID_;
  }

  public SlotInfo getSlotInfo() throws TokenException {
    PKCS11.CK_SLOT_INFO info = new PKCS11.CK_SLOT_INFO();
    PKCS11.check(module_.pkcs11_.C_GetSlotInfo(new NativeLong(slotID_), info));
    return new SlotInfo(info);
  }

  // the token in this slot, null if no token is present
  public Token getToken() throws TokenException {
    return getSlotInfo().isTokenPresent() ? new Token(this) : null;
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof Slot && ((Slot) other).slotID_ == slotID_ && ((Slot) other).module_.equals(module_);
  }

  public int hashCode() {
    return Long.hashCode(slotID_) ^ module_.hashCode();
  }

  public String toString() {
    return "Slot ID: " + slotID_ + " of module " + module_;
  }
}
