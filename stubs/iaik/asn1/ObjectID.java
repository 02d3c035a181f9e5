// Stand-in for IAIK-JCE's iaik.asn1.ObjectID: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class ObjectID extends ASN1Object {

  public static final ObjectID commonName = new ObjectID(BCStyle.CN.getId());

  private final ASN1ObjectIdentifier oid;

  // dotted form, e.g. "1.2.840.10045.3.1.7"
  public ObjectID(String id) {
    oid = new ASN1ObjectIdentifier(id);
  }

  // the dotted form
  public Object getValue() {
    return oid.getId();
  }

  ASN1Encodable toBC() {
    return oid;
  }
}
