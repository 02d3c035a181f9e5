// Stand-in for IAIK-JCE's iaik.x509.extensions.BasicConstraints: written from the provider's calls; read by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraints {

  public static final ObjectID oid = new ObjectID(Extension.basicConstraints.getId());

  private final boolean ca;

  public BasicConstraints(boolean ca) {
    this.ca = ca;
  }

  public boolean ca() {
    return ca;
  }
}
