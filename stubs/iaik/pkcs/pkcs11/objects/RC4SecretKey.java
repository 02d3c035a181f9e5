// Stand-in for the IAIK PKCS#11 Wrapper's RC4SecretKey: written from the provider's calls,
// a secret key of type CKK_RC4 (0x12).
package iaik.pkcs.pkcs11.objects;

public class RC4SecretKey extends SecretKey {

  public RC4SecretKey() {
    super(0x12L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
