// Stand-in for IAIK-JCE's iaik.asn1.ASN1: written from the provider's calls; an ASN.1 object with its DER encoding, coded by BouncyCastle.
package iaik.asn1;

public class ASN1 {

  private final ASN1Object object;
  private final byte[] encoding;

  public ASN1(byte[] encoding) throws CodingException {
    this.object = DerCoder.decode(encoding);
    this.encoding = encoding.clone();
  }

  public ASN1(ASN1Object object) throws CodingException {
    if (object == null) {
      throw new CodingException("No ASN.1 object given.");
    }
    try {
      this.encoding = DerCoder.encode(object);
    } catch (RuntimeException e) {
      throw new CodingException("DER encoding failed: " + e);
    }
    this.object = object;
  }

  public ASN1Object toASN1Object() {
    return object;
  }

  public byte[] toByteArray() {
    return encoding.clone();
  }

  public int countComponents() {
    return object.countComponents();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return object.getComponentAt(index);
  }
}
