// Stand-in for IAIK-JCE's iaik.asn1.INTEGER: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {

  private final BigInteger value;

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    if (value == null) {
      throw new NullPointerException("Argument \"value\" must not be null.");
    }
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public String toString() {
    return value.toString();
  }

  ASN1Encodable toBC() {
    return new ASN1Integer(value);
  }
}
