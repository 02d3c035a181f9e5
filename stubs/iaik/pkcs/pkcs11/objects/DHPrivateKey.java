// Stand-in for the IAIK PKCS#11 Wrapper's DHPrivateKey: written from the provider's calls,
// a private key of type CKK_DH (0x2).
package iaik.pkcs.pkcs11.objects;

public class DHPrivateKey extends PrivateKey {

  public DHPrivateKey() {
    super(0x2L);
    add(new ByteArrayAttribute(Attribute.PRIME));
    add(new ByteArrayAttribute(Attribute.BASE));
    add(new ByteArrayAttribute(Attribute.VALUE));
    add(new LongAttribute(Attribute.VALUE_BITS));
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

  public LongAttribute getValueBits() {
    return (LongAttribute) attributeTable_.get(Attribute.VALUE_BITS);
  }
}
