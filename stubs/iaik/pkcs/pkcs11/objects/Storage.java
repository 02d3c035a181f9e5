// Stand-in for the IAIK PKCS#11 Wrapper's Storage: written from the provider's calls, an object that can be kept on
// the token (CKA_TOKEN, CKA_PRIVATE, CKA_LABEL); data objects read from the token are of this class.
package iaik.pkcs.pkcs11.objects;

public class Storage extends Object {

  protected Storage(Long objectClass) {
    add(new BooleanAttribute(Attribute.TOKEN));
    add(new BooleanAttribute(Attribute.PRIVATE));
    add(new CharArrayAttribute(Attribute.LABEL));
    if (objectClass != null) {
      setLong(Attribute.CLASS, objectClass);
    }
  }

  public BooleanAttribute getToken() {
    return (BooleanAttribute) attributeTable_.get(Attribute.TOKEN);
  }

  public BooleanAttribute getPrivate() {
    return (BooleanAttribute) attributeTable_.get(Attribute.PRIVATE);
  }

  public CharArrayAttribute getLabel() {
    return (CharArrayAttribute) attributeTable_.get(Attribute.LABEL);
  }
}
