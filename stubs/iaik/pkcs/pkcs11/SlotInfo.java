// Stand-in for the IAIK PKCS#11 Wrapper's SlotInfo: written from the provider's calls, what C_GetSlotInfo tells of
// a slot (CK_SLOT_INFO).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Unlike the wrapper's SlotInfo, the manufacturer, versions and hardware flag are dropped.
 */
public class SlotInfo {

  protected String slotDescription_;
  protected long flags_;

  SlotInfo(CK_SLOT_INFO info) {
    slotDescription_ = PKCS11.string(info.slotDescription);
    flags_ = info.flags.longValue();
  }

  public String getSlotDescription() {
    return slotDescription_;
  }

  public boolean isTokenPresent() {
    return (flags_ & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
  }

  public boolean isRemovableDevice() {
    return (flags_ & PKCS11Constants.CKF_REMOVABLE_DEVICE) != 0;
  }
}
