// Stand-in for the IAIK PKCS#11 Wrapper's PKCS11Exception: written from the provider's calls, it carries the
// CKR_ code that a C_ function of the PKCS#11 library returned.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;
import java.lang.reflect.Field;

public class PKCS11Exception extends TokenException {

  protected long errorCode_;

  public PKCS11Exception(long errorCode) {
    super(nameOf(errorCode));
    errorCode_ = errorCode;
  }

  // the CKR_ code returned by the library
  public long getErrorCode() {
    return errorCode_;
  }

  // the name of the CKR_ constant with this value, or its hex value
  static String nameOf(long code) {
    for (Field field : PKCS11Constants.class.getFields()) {
      try {
        if (field.getName().startsWith("CKR_") && field.getLong(null) == code) {
          return field.getName();
        }
      } catch (IllegalAccessException ex) {
        // public constants are always readable
      }
    }
    return "CKR_0x" + Long.toHexString(code);
  }
}
