// Stand-in for the IAIK PKCS#11 Wrapper's RC5SecretKey: written from the provider's calls,
// a secret key of type CKK_RC5 (0x19).
package iaik.pkcs.pkcs11.objects;

public class RC5SecretKey extends SecretKey {

  public RC5SecretKey() {
    super(0x19L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
