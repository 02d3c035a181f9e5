package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-512 message digest on the token.
 */
public class Sha512Hash extends PKCS11Hash {

  public Sha512Hash() {
    super("SHA-512", 64, Mechanism.SHA512);
  }

}
