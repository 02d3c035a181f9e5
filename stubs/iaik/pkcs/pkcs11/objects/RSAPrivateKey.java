// Stand-in for the IAIK PKCS#11 Wrapper's RSAPrivateKey: written from the provider's calls,
// a private key of type CKK_RSA (0x0).
package iaik.pkcs.pkcs11.objects;

/**
 * Private key of type 0x0 whose constructor adds the eight RSA byte-array attributes; each getter
 * looks one of them up in the attribute table.
 */
public class RSAPrivateKey extends PrivateKey {

  public RSAPrivateKey() {
    super(0x0L);
    add(new ByteArrayAttribute(Attribute.MODULUS));
    add(new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT));
    add(new ByteArrayAttribute(Attribute.PRIVATE_EXPONENT));
    add(new ByteArrayAttribute(Attribute.PRIME_1));
    add(new ByteArrayAttribute(Attribute.PRIME_2));
    add(new ByteArrayAttribute(Attribute.EXPONENT_1));
    add(new ByteArrayAttribute(Attribute.EXPONENT_2));
    add(new ByteArrayAttribute(Attribute.COEFFICIENT));
  }

  public ByteArrayAttribute getModulus() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.MODULUS);
  }

  public ByteArrayAttribute getPublicExponent() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PUBLIC_EXPONENT);
  }

  public ByteArrayAttribute getPrivateExponent() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PRIVATE_EXPONENT);
  }

  public ByteArrayAttribute getPrime1() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PRIME_1);
  }

  public ByteArrayAttribute getPrime2() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.PRIME_2);
  }

  public ByteArrayAttribute getExponent1() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.EXPONENT_1);
  }

  public ByteArrayAttribute getExponent2() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.EXPONENT_2);
  }

  public ByteArrayAttribute getCoefficient() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.COEFFICIENT);
  }
}
