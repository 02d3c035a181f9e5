// Stand-in for IAIK-JCE's iaik.asn1.structures.Name: written from the provider's calls; the JDK's X500Principal and BouncyCastle's X500Name read the DER name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParserException;
import java.security.Principal;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {

  private final X500Principal principal;

  // from the DER encoding of the X.501 Name
  public Name(byte[] encoding) {
    principal = new X500Principal(encoding);
  }

  // the value of the first attribute of this type, in encoding order; null if there is none
  public String getRDN(ObjectID type) {
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier((String) type.getValue());
    for (RDN rdn : X500Name.getInstance(principal.getEncoded()).getRDNs(oid)) {
      for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
        if (atv.getType().equals(oid)) {
          ASN1Encodable value = atv.getValue();
          return (value instanceof ASN1String) ? ((ASN1String) value).getString()
              : IETFUtils.valueToString(value);
        }
      }
    }
    return null;
  }

  public String getRFC2253String() throws RFC2253NameParserException {
    try {
      return principal.getName(X500Principal.RFC2253);
    } catch (RuntimeException e) {
      throw new RFC2253NameParserException(e.toString());
    }
  }

  public byte[] getEncoded() {
    return principal.getEncoded();
  }

  public String getName() {
    return principal.getName(X500Principal.RFC2253);
  }

  public boolean equals(Object other) {
    return (other instanceof Name) && principal.equals(((Name) other).principal);
  }

  public int hashCode() {
    return principal.hashCode();
  }

  public String toString() {
    return getName();
  }
}
