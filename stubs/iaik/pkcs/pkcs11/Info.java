// Stand-in for the IAIK PKCS#11 Wrapper's module info: written from the provider's calls, what C_GetInfo tells of
// the library (CK_INFO).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_INFO;

public class Info {

  protected String libraryDescription_;

  Info(CK_INFO info) {
    libraryDescription_ = PKCS11.string(info.libraryDescription);
  }

  public String getLibraryDescription() {
    return libraryDescription_;
  }
}
