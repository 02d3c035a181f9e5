// Stand-in for IAIK-JCE's iaik.x509.extensions.AuthorityKeyIdentifier: written from the provider's calls; read by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import org.bouncycastle.asn1.x509.Extension;

public class AuthorityKeyIdentifier {

  public static final ObjectID oid = new ObjectID(Extension.authorityKeyIdentifier.getId());

  private final byte[] keyIdentifier;

  // keyIdentifier may be null: the extension may name the issuer and serial number only
  public AuthorityKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = (keyIdentifier != null) ? keyIdentifier.clone() : null;
  }

  public byte[] getKeyIdentifier() {
    return (keyIdentifier != null) ? keyIdentifier.clone() : null;
  }
}
