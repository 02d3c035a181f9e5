// Stand-in for the IAIK PKCS#11 Wrapper's TokenInfo: written from the provider's calls, what C_GetTokenInfo tells of
// a token (CK_TOKEN_INFO); texts are blank-padded as the token gives them.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class TokenInfo {

  protected String label_;
  protected String manufacturerID_;
  protected String model_;
  protected String serialNumber_;
  protected long flags_;
  protected long freePublicMemory_;
  protected long freePrivateMemory_;

  TokenInfo(CK_TOKEN_INFO info) {
    label_ = PKCS11.string(info.label);
    manufacturerID_ = PKCS11.string(info.manufacturerID);
    model_ = PKCS11.string(info.model);
    serialNumber_ = PKCS11.string(info.serialNumber);
    flags_ = info.flags.longValue();
    freePublicMemory_ = info.ulFreePublicMemory.longValue();
    freePrivateMemory_ = info.ulFreePrivateMemory.longValue();
  }

  public String getLabel() {
    return label_;
  }

  public String getManufacturerID() {
    return manufacturerID_;
  }

  public String getModel() {
    return model_;
  }

  public String getSerialNumber() {
    return serialNumber_;
  }

  // free memory in bytes, -1 if the token does not tell (CK_UNAVAILABLE_INFORMATION)
  public long getFreePublicMemory() {
    return freePublicMemory_;
  }

  public long getFreePrivateMemory() {
    return freePrivateMemory_;
  }

  // the token has a random number generator
  public boolean isRNG() {
    return (flags_ & PKCS11Constants.CKF_RNG) != 0;
  }

  public boolean isLoginRequired() {
    return (flags_ & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
  }

  /**
   * Gives only a few fields on one line, unlike the IAIK class, which lists every token info
   * field.
   */
  public String toString() {
    return "Token label: " + label_.trim() + ", manufacturer: " + manufacturerID_.trim() + ", model: " + model_.trim()
        + ", serial number: " + serialNumber_.trim() + ", flags: 0x" + Long.toHexString(flags_);
  }
}
