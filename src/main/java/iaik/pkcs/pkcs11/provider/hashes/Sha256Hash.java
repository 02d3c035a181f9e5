package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-256 message digest on the token.
 */
public class Sha256Hash extends PKCS11Hash {

  public Sha256Hash() {
    super("SHA-256", 32, Mechanism.SHA256);
  }

}
