// Stand-in for the IAIK PKCS#11 Wrapper's Certificate: written from the provider's calls, a certificate object
// (CKO_CERTIFICATE) with its CKA_CERTIFICATE_TYPE.
package iaik.pkcs.pkcs11.objects;

public class Certificate extends Storage {

  protected Certificate(Long certificateType) {
    super(ObjectClass.CERTIFICATE);
    add(new LongAttribute(Attribute.CERTIFICATE_TYPE));
    if (certificateType != null) {
      setLong(Attribute.CERTIFICATE_TYPE, certificateType);
    }
  }
}
