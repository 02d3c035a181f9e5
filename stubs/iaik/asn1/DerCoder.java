// Stand-in for IAIK-JCE's iaik.asn1.DerCoder: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

  private DerCoder() {
  }

  public static byte[] encode(ASN1Object object) {
    try {
      return object.toBC().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalArgumentException("DER encoding failed: " + e);
    }
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    if (encoding == null) {
      throw new CodingException("No encoding given.");
    }
    try {
      return ASN1Object.fromBC(ASN1Primitive.fromByteArray(encoding));
    } catch (IOException | RuntimeException e) {
      throw new CodingException("DER decoding failed: " + e);
    }
  }
}
