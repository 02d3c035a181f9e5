// Stand-in for IAIK-JCE's iaik.asn1.OCTET_STRING: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

  private final byte[] value;

  public OCTET_STRING(byte[] value) {
    this.value = value.clone();
  }

  public Object getValue() {
    return value.clone();
  }

  ASN1Encodable toBC() {
    return new DEROctetString(value);
  }
}
