// Stand-in for the IAIK PKCS#11 Wrapper's CASTSecretKey: written from the provider's calls,
// a secret key of type CKK_CAST (0x16).
package iaik.pkcs.pkcs11.objects;

public class CASTSecretKey extends SecretKey {

  public CASTSecretKey() {
    super(0x16L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
