// Stand-in for the IAIK PKCS#11 Wrapper's X942DHPublicKey: written from the provider's calls,
// a public key of type CKK_X9_42_DH (0x4).
package iaik.pkcs.pkcs11.objects;

public class X942DHPublicKey extends PublicKey {

  public X942DHPublicKey() {
    super(0x4L);
    add(new ByteArrayAttribute(Attribute.PRIME));
    add(new ByteArrayAttribute(Attribute.BASE));
    add(new ByteArrayAttribute(Attribute.SUBPRIME));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PRIME);
  }

  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.BASE);
  }

  public ByteArrayAttribute getSubprime() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.SUBPRIME);
  }
}
