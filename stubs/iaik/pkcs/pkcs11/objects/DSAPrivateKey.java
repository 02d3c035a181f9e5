// Stand-in for the IAIK PKCS#11 Wrapper's DSAPrivateKey: written from the provider's calls,
// a private key of type CKK_DSA (0x1).
package iaik.pkcs.pkcs11.objects;

public class DSAPrivateKey extends PrivateKey {

  public DSAPrivateKey() {
    super(0x1L);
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

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.VALUE);
  }
}
