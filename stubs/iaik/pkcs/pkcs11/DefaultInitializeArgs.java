// Stand-in for the IAIK PKCS#11 Wrapper's DefaultInitializeArgs: written from the provider's calls, the arguments of
// C_Initialize (CK_C_INITIALIZE_ARGS): its flags and the reserved bytes (module parameters).
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class DefaultInitializeArgs {

  protected boolean libraryCantCreateOsThreads_;
  protected boolean osLockingOk_;
  protected byte[] reserved_;

  // the library may use the operating system's locking
  public DefaultInitializeArgs() {
    this(null, false, true);
  }

  // mutexHandler: application mutex functions are not supported by this stand-in, it must be null
  public DefaultInitializeArgs(java.lang.Object mutexHandler, boolean libraryCantCreateOsThreads,
                               boolean osLockingOk) {
    if (mutexHandler != null) {
      throw new UnsupportedOperationException("Application mutex functions are not supported.");
    }
    libraryCantCreateOsThreads_ = libraryCantCreateOsThreads;
    osLockingOk_ = osLockingOk;
  }

  // the bytes that pReserved points to
  public void setReserved(byte[] reserved) {
    reserved_ = reserved;
  }

  // the native structure (its pReserved field keeps the reserved memory alive)
  CK_C_INITIALIZE_ARGS toStructure() {
    CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
    long flags = (libraryCantCreateOsThreads_ ? PKCS11Constants.CKF_LIBRARY_CANT_CREATE_OS_THREADS : 0L)
        | (osLockingOk_ ? PKCS11Constants.CKF_OS_LOCKING_OK : 0L);
    args.flags = new com.sun.jna.NativeLong(flags);
    if (reserved_ != null && reserved_.length > 0) {
      Memory memory = new Memory(reserved_.length);
      memory.write(0, reserved_, 0, reserved_.length);
      args.pReserved = memory;
    }
    args.write();
    return args;
  }
}
