package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-384 message digest on the token.
 */
public class Sha384Hash extends PKCS11Hash {

  public Sha384Hash() {
    super("SHA-384", 48, Mechanism.SHA384);
  }

}
