// Stand-in for the IAIK PKCS#11 Wrapper's X509AttributeCertificate: written from the provider's calls,
// a certificate of type CKC_X_509_ATTR_CERT (0x1).
package iaik.pkcs.pkcs11.objects;

/**
 * Certificate of type 0x1 adding five byte-array attributes, each returned by its getter from the
 * attribute table.
 */
public class X509AttributeCertificate extends Certificate {

  public X509AttributeCertificate() {
    super(0x1L);
    add(new ByteArrayAttribute(Attribute.OWNER));
    add(new ByteArrayAttribute(Attribute.AC_ISSUER));
    add(new ByteArrayAttribute(Attribute.SERIAL_NUMBER));
    add(new ByteArrayAttribute(Attribute.ATTR_TYPES));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getOwner() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.OWNER);
  }

  public ByteArrayAttribute getAcIssuer() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.AC_ISSUER);
  }

  public ByteArrayAttribute getSerialNumber() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.SERIAL_NUMBER);
  }

  public ByteArrayAttribute getAttrTypes() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.ATTR_TYPES);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.VALUE);
  }
}
