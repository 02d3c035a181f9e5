// Stand-in for the IAIK PKCS#11 Wrapper's CAST128SecretKey: written from the provider's calls,
// a secret key of type CKK_CAST128 (0x18).
package iaik.pkcs.pkcs11.objects;

public class CAST128SecretKey extends SecretKey {

  public CAST128SecretKey() {
    super(0x18L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
