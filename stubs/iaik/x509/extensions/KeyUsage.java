// Stand-in for IAIK-JCE's iaik.x509.extensions.KeyUsage: written from the provider's calls; the bits as the JDK reads them.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import org.bouncycastle.asn1.x509.Extension;

public class KeyUsage {

  public static final ObjectID oid = new ObjectID(Extension.keyUsage.getId());

  // bit i of the KeyUsage BIT STRING (RFC 5280) is 1 << i
  public static final int digitalSignature = 0x01;
  public static final int nonRepudiation = 0x02;
  public static final int keyEncipherment = 0x04;
  public static final int dataEncipherment = 0x08;
  public static final int keyAgreement = 0x10;
  public static final int keyCertSign = 0x20;
  /**
   * No encipherOnly or decipherOnly constants (bits 7, 8).
   */
  public static final int cRLSign = 0x40;

  private final int keyUsage;

  public KeyUsage(int keyUsage) {
    this.keyUsage = keyUsage;
  }

  public int get() {
    return keyUsage;
  }
}
