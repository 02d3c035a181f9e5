package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The RIPEMD160 message digest on the token.
 */
public class RipeMd160Hash extends PKCS11Hash {

  public RipeMd160Hash() {
    super("RIPEMD160", 20, Mechanism.RIPEMD160);
  }

}
