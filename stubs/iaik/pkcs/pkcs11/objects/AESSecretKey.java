// Stand-in for the IAIK PKCS#11 Wrapper's AESSecretKey: written from the provider's calls,
// a secret key of type CKK_AES (0x1F).
package iaik.pkcs.pkcs11.objects;

public class AESSecretKey extends SecretKey {

  public AESSecretKey() {
    super(0x1FL, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
