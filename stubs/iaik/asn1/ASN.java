// Stand-in for IAIK-JCE's iaik.asn1.ASN: written from the provider's calls; the types it names for ASN1Object.isA.
package iaik.asn1;

public final class ASN {

  public static final ASN NULL = new ASN(0x05);
  public static final ASN OCTET_STRING = new ASN(0x04);
  public static final ASN SEQUENCE = new ASN(0x30);

  // the DER identifier octet of the type
  final int tag;

  private ASN(int tag) {
    this.tag = tag;
  }
}
