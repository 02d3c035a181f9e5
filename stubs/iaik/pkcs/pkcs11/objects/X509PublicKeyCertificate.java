// Stand-in for the IAIK PKCS#11 Wrapper's X509PublicKeyCertificate: written from the provider's calls,
// a certificate of type CKC_X_509 (0x0).
package iaik.pkcs.pkcs11.objects;

/**
 * Certificate of type 0x0 adding five byte-array attributes, each returned by its getter from the
 * attribute table.
 */
public class X509PublicKeyCertificate extends Certificate {

  public X509PublicKeyCertificate() {
    super(0x0L);
    add(new ByteArrayAttribute(Attribute.SUBJECT));
    add(new ByteArrayAttribute(Attribute.ID));
    add(new ByteArrayAttribute(Attribute.ISSUER));
    add(new ByteArrayAttribute(Attribute.SERIAL_NUMBER));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getSubject() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.SUBJECT);
  }

  public ByteArrayAttribute getId() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.ID);
  }

  public ByteArrayAttribute getIssuer() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.ISSUER);
  }

  public ByteArrayAttribute getSerialNumber() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.SERIAL_NUMBER);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.VALUE);
  }
}
