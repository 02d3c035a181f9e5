// Stand-in for IAIK-JCE's iaik.asn1.BIT_STRING: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {

  // whole octets, no unused bits
  private final byte[] value;

  public BIT_STRING(byte[] value) {
    this.value = value.clone();
  }

  public Object getValue() {
    return value.clone();
  }

  ASN1Encodable toBC() {
    return new DERBitString(value);
  }
}
