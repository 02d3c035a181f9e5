// Stand-in for the IAIK PKCS#11 Wrapper's CAST3SecretKey: written from the provider's calls,
// a secret key of type CKK_CAST3 (0x17).
package iaik.pkcs.pkcs11.objects;

public class CAST3SecretKey extends SecretKey {

  public CAST3SecretKey() {
    super(0x17L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
