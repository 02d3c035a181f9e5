// Stand-in for the IAIK PKCS#11 Wrapper's GenericSecretKey: written from the provider's calls,
// a secret key of type CKK_GENERIC_SECRET (0x10).
package iaik.pkcs.pkcs11.objects;

public class GenericSecretKey extends SecretKey {

  public GenericSecretKey() {
    super(0x10L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
