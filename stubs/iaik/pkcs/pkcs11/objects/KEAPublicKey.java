// Stand-in for the IAIK PKCS#11 Wrapper's KEAPublicKey: written from the provider's calls,
// a public key of type CKK_KEA (0x5).
package iaik.pkcs.pkcs11.objects;

public class KEAPublicKey extends PublicKey {

  public KEAPublicKey() {
    super(0x5L);
    add(new ByteArrayAttribute(Attribute.PRIME));
    add(new ByteArrayAttribute(Attribute.SUBPRIME));
    add(new ByteArrayAttribute(Attribute.BASE));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PRIME);
  }

  public ByteArrayAttribute getSubprime() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.SUBPRIME);
  }

  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.BASE);
  }
}
