// Stand-in for IAIK-JCE's iaik.asn1.structures.Attribute: written from the provider's calls; the type of an attribute that BouncyCastle decoded.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class Attribute {

  private final ObjectID type;

  public Attribute(ObjectID type) {
    this.type = type;
  }

  public ObjectID getType() {
    return type;
  }
}
