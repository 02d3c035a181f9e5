package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The MD5 message digest on the token.
 */
public class Md5Hash extends PKCS11Hash {

  public Md5Hash() {
    super("MD5", 16, Mechanism.MD5);
  }

}
