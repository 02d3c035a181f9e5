// Stand-in for the IAIK PKCS#11 Wrapper's TwofishSecretKey: written from the provider's calls,
// a secret key of type CKK_TWOFISH (0x21).
package iaik.pkcs.pkcs11.objects;

public class TwofishSecretKey extends SecretKey {

  public TwofishSecretKey() {
    super(0x21L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
