package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The RIPEMD128 message digest on the token.
 */
public class RipeMd128Hash extends PKCS11Hash {

  public RipeMd128Hash() {
    super("RIPEMD128", 16, Mechanism.RIPEMD128);
  }

}
