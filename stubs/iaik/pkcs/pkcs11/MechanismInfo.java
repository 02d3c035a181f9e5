// Stand-in for the IAIK PKCS#11 Wrapper's MechanismInfo: written from the provider's calls, the key sizes and
// CKF_ flags of a mechanism (CK_MECHANISM_INFO), as the token gives them or as a caller requires them.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class MechanismInfo {

  protected long minKeySize_;
  protected long maxKeySize_;
  protected long flags_;

  // no key sizes and no flags: set the features to require
  public MechanismInfo() {
  }

  MechanismInfo(long minKeySize, long maxKeySize, long flags) {
    minKeySize_ = minKeySize;
    maxKeySize_ = maxKeySize;
    flags_ = flags;
  }

  public void setMinKeySize(long minKeySize) {
    minKeySize_ = minKeySize;
  }

  public void setMaxKeySize(long maxKeySize) {
    maxKeySize_ = maxKeySize;
  }

  // true if this has all flags of the required info and its key size range covers the required one (0: any)
  public boolean supports(MechanismInfo required) {
    return (flags_ & required.flags_) == required.flags_
        && (required.minKeySize_ == 0 || minKeySize_ <= required.minKeySize_)
        && (required.maxKeySize_ == 0 || maxKeySize_ >= required.maxKeySize_);
  }

  // the union: all flags of both and the key size range covering both
  public MechanismInfo or(MechanismInfo other) {
    return new MechanismInfo(Math.min(minKeySize_, other.minKeySize_), Math.max(maxKeySize_, other.maxKeySize_),
        flags_ | other.flags_);
  }

  protected boolean flag(long flag) {
    return (flags_ & flag) != 0;
  }

  protected void flag(long flag, boolean value) {
    flags_ = value ? flags_ | flag : flags_ & ~flag;
  }

  public boolean isEncrypt() {
    return flag(PKCS11Constants.CKF_ENCRYPT);
  }

  public void setEncrypt(boolean value) {
    flag(PKCS11Constants.CKF_ENCRYPT, value);
  }

  public boolean isDecrypt() {
    return flag(PKCS11Constants.CKF_DECRYPT);
  }

  public void setDecrypt(boolean value) {
    flag(PKCS11Constants.CKF_DECRYPT, value);
  }

  public boolean isDigest() {
    return flag(PKCS11Constants.CKF_DIGEST);
  }

  public void setDigest(boolean value) {
    flag(PKCS11Constants.CKF_DIGEST, value);
  }

  public boolean isSign() {
    return flag(PKCS11Constants.CKF_SIGN);
  }

  public void setSign(boolean value) {
    flag(PKCS11Constants.CKF_SIGN, value);
  }

  public boolean isSignRecover() {
    return flag(PKCS11Constants.CKF_SIGN_RECOVER);
  }

  public boolean isVerify() {
    return flag(PKCS11Constants.CKF_VERIFY);
  }

  public void setVerify(boolean value) {
    flag(PKCS11Constants.CKF_VERIFY, value);
  }

  public boolean isVerifyRecover() {
    return flag(PKCS11Constants.CKF_VERIFY_RECOVER);
  }

  public void setVerifyRecover(boolean value) {
    flag(PKCS11Constants.CKF_VERIFY_RECOVER, value);
  }

  public void setGenerate(boolean value) {
    flag(PKCS11Constants.CKF_GENERATE, value);
  }

  public void setGenerateKeyPair(boolean value) {
    flag(PKCS11Constants.CKF_GENERATE_KEY_PAIR, value);
  }

  public boolean isWrap() {
    return flag(PKCS11Constants.CKF_WRAP);
  }

  public void setWrap(boolean value) {
    flag(PKCS11Constants.CKF_WRAP, value);
  }

  public boolean isUnwrap() {
    return flag(PKCS11Constants.CKF_UNWRAP);
  }

  public void setUnwrap(boolean value) {
    flag(PKCS11Constants.CKF_UNWRAP, value);
  }

  public boolean isDerive() {
    return flag(PKCS11Constants.CKF_DERIVE);
  }

  public void setDerive(boolean value) {
    flag(PKCS11Constants.CKF_DERIVE, value);
  }
}
