// Stand-in for IAIK-JCE's iaik.asn1.ASN1Object: written from the provider's calls; BouncyCastle does the DER coding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public abstract class ASN1Object {

  ASN1Object() {
  }

  // the value: BigInteger (INTEGER), byte[] (OCTET/BIT STRING), String (OID), components (SEQUENCE)
  public abstract Object getValue();

  public boolean isA(ASN type) {
    return (DerCoder.encode(this)[0] & 0xff) == type.tag;
  }

  public int countComponents() {
    return 0;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException("Not a constructed ASN.1 type.");
  }

  // the BouncyCastle object that encodes this one
  abstract ASN1Encodable toBC();

  // the stand-in type for a decoded BouncyCastle object
  static ASN1Object fromBC(ASN1Primitive p) {
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    } else if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    } else if (p instanceof ASN1BitString && ((ASN1BitString) p).getPadBits() == 0) {
      return new BIT_STRING(((ASN1BitString) p).getOctets());
    } else if (p instanceof ASN1ObjectIdentifier) {
      return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    } else if (p instanceof ASN1Sequence) {
      SEQUENCE seq = new SEQUENCE();
      for (ASN1Encodable e : ((ASN1Sequence) p).toArray()) {
        seq.addComponent(fromBC(e.toASN1Primitive()));
      }
      return seq;
    }
    return new Other(p);
  }

  // any other type (NULL, tagged, SET, strings, ...), kept as BouncyCastle decoded it
  static final class Other extends ASN1Object {
    private final ASN1Primitive p;

    Other(ASN1Primitive p) {
      this.p = p;
    }

    public Object getValue() {
      return p;
    }

    ASN1Encodable toBC() {
      return p;
    }
  }
}
