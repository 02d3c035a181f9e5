package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The MD2 message digest on the token.
 */
public class Md2Hash extends PKCS11Hash {

  public Md2Hash() {
    super("MD2", 16, Mechanism.MD2);
  }

}
