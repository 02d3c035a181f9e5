// Stand-in for the IAIK PKCS#11 Wrapper's GenericTemplate: written from the provider's calls, a template holding
// any attributes that are added to it (no object class of its own).
package iaik.pkcs.pkcs11.objects;

import java.util.ArrayList;
import java.util.List;

public class GenericTemplate extends Object {

  public GenericTemplate() {
    attributeTable_.clear();
  }

  // adds the attribute, replacing one of the same type
  public void addAttribute(Attribute attribute) {
    add(attribute);
  }

  // adds copies of all present attributes of the object
  public void addAllPresentAttributes(Object object) {
    for (Attribute attribute : object.getAttributeTable().values()) {
      if (attribute.isPresent()) {
        add((Attribute) attribute.clone());
      }
    }
  }

  // the attributes that are present
  public List<Attribute> getSetAttributes() {
    List<Attribute> result = new ArrayList<Attribute>();
    for (Attribute attribute : attributeTable_.values()) {
      if (attribute.isPresent()) {
        result.add(attribute);
      }
    }
    return result;
  }
}
