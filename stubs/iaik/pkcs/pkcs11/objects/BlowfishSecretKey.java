// Stand-in for the IAIK PKCS#11 Wrapper's BlowfishSecretKey: written from the provider's calls,
// a secret key of type CKK_BLOWFISH (0x20).
package iaik.pkcs.pkcs11.objects;

public class BlowfishSecretKey extends SecretKey {

  public BlowfishSecretKey() {
    super(0x20L, true);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_LEN);
  }
}
