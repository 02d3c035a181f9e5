// Stand-in for the IAIK PKCS#11 Wrapper's Module: written from the provider's calls, a PKCS#11 library loaded with
// JNA. Modules of the same library file are equal, so that the provider's module map finds a loaded one.
package iaik.pkcs.pkcs11;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.io.File;
import java.io.IOException;

/**
 * Modules are equal by canonical library path; other wrapper features this class has are absent.
 */
public class Module {

  protected String path_;
  protected PKCS11 pkcs11_;

  protected Module(String path, PKCS11 pkcs11) {
    path_ = path;
    pkcs11_ = pkcs11;
  }

  // loads the PKCS#11 library at this path (or found by this name)
  public static Module getInstance(String pkcs11ModulePath) throws IOException {
    if (pkcs11ModulePath == null) {
      throw new NullPointerException("Argument \"pkcs11ModulePath\" must not be null.");
    }
    File file = new File(pkcs11ModulePath);
    String path = file.exists() ? file.getCanonicalPath() : pkcs11ModulePath;
    try {
      return new Module(path, Native.load(path, PKCS11.class));
    } catch (UnsatisfiedLinkError ex) {
      throw new IOException("Cannot load PKCS#11 library " + pkcs11ModulePath + ": " + ex.getMessage(), ex);
    }
  }

  // C_Initialize, with the arguments or with NULL
  public void initialize(DefaultInitializeArgs initArgs) throws TokenException {
    Pointer args = null;
    com.sun.jna.Structure structure = null;
    if (initArgs != null) {
      structure = initArgs.toStructure();
      args = structure.getPointer();
    }
    PKCS11.check(pkcs11_.C_Initialize(args));
    java.lang.ref.Reference.reachabilityFence(structure);
  }

  // C_Finalize (reserved must be null)
  public void finalize(java.lang.Object reserved) throws TokenException {
    PKCS11.check(pkcs11_.C_Finalize(null));
  }

  public Info getInfo() throws TokenException {
    PKCS11.CK_INFO info = new PKCS11.CK_INFO();
    PKCS11.check(pkcs11_.C_GetInfo(info));
    return new Info(info);
  }

  // the slots, all or only those with a token present
  public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
    byte present = (byte) (tokenPresent ? 1 : 0);
    long[] ids = PKCS11.ulongs((pointer, count) -> pkcs11_.C_GetSlotList(present, pointer, count));
    Slot[] slots = new Slot[ids.length];
    for (int i = 0; i < ids.length; i++) {
      slots[i] = new Slot(this, ids[i]);
    }
    return slots;
  }

  // C_WaitForSlotEvent: the slot of the next event; with dontBlock, CKR_NO_EVENT if there is none
  public Slot waitForSlotEvent(boolean dontBlock, java.lang.Object reserved) throws TokenException {
    NativeLongByReference slotID = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_WaitForSlotEvent(new NativeLong(dontBlock ? PKCS11Constants.CKF_DONT_BLOCK : 0L), slotID,
        null));
    return new Slot(this, slotID.getValue().longValue());
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof Module && ((Module) other).path_.equals(path_);
  }

  public int hashCode() {
    return path_.hashCode();
  }

  public String toString() {
    return path_;
  }
}
