// Stand-in for the IAIK PKCS#11 Wrapper's DHPublicKey: written from the provider's calls,
// a public key of type CKK_DH (0x2).
package iaik.pkcs.pkcs11.objects;

public class DHPublicKey extends PublicKey {

  public DHPublicKey() {
    super(0x2L);
    add(new ByteArrayAttribute(Attribute.PRIME));
    add(new ByteArrayAttribute(Attribute.BASE));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PRIME);
  }

  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.BASE);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.VALUE);
  }
}
