// Stand-in for IAIK-JCE's iaik.asn1.ConstructedType: written from the provider's calls; holds the components BouncyCastle encodes.
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {

  final List<ASN1Object> components = new ArrayList<ASN1Object>();

  ConstructedType() {
  }

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= components.size()) {
      throw new CodingException("No component at index " + index + ".");
    }
    return components.get(index);
  }

  public int countComponents() {
    return components.size();
  }

  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }
}
