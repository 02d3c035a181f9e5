// Stand-in for IAIK-JCE's iaik.x509.extensions.SubjectKeyIdentifier: written from the provider's calls; read by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import org.bouncycastle.asn1.x509.Extension;

public class SubjectKeyIdentifier {

  public static final ObjectID oid = new ObjectID(Extension.subjectKeyIdentifier.getId());

  private final byte[] keyIdentifier;

  public SubjectKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier.clone();
  }

  public byte[] get() {
    return keyIdentifier.clone();
  }
}
