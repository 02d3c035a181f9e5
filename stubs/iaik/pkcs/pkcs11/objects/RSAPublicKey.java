// Stand-in for the IAIK PKCS#11 Wrapper's RSAPublicKey: written from the provider's calls,
// a public key of type CKK_RSA (0x0).
package iaik.pkcs.pkcs11.objects;

public class RSAPublicKey extends PublicKey {

  public RSAPublicKey() {
    super(0x0L);
    add(new ByteArrayAttribute(Attribute.MODULUS));
    add(new LongAttribute(Attribute.MODULUS_BITS));
    add(new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT));
  }

  public ByteArrayAttribute getModulus() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.MODULUS);
  }

  public LongAttribute getModulusBits() {
    return (LongAttribute) attributeTable_.get(Attribute.MODULUS_BITS);
  }

  public ByteArrayAttribute getPublicExponent() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PUBLIC_EXPONENT);
  }
}
