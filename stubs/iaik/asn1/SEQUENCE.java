// Stand-in for IAIK-JCE's iaik.asn1.SEQUENCE: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
  }

  ASN1Encodable toBC() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object c : components) {
      v.add(c.toBC());
    }
    return new DERSequence(v);
  }
}
