// Stand-in for the IAIK PKCS#11 Wrapper's RC2SecretKey: written from the provider's calls,
// a secret key of type CKK_RC2 (0x11).
package iaik.pkcs.pkcs11.objects;

public class RC2SecretKey extends SecretKey {

  public RC2SecretKey() {
    super(0x11L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
