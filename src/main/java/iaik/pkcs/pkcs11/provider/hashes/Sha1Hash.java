package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-1 message digest on the token.
 */
public class Sha1Hash extends PKCS11Hash {

  public Sha1Hash() {
    super("SHA-1", 20, Mechanism.SHA_1);
  }

}
