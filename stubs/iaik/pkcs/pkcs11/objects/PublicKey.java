// Stand-in for the IAIK PKCS#11 Wrapper's PublicKey: written from the provider's calls,
// the attributes of public keys (CKO_PUBLIC_KEY).
package iaik.pkcs.pkcs11.objects;

public class PublicKey extends Key {

  public PublicKey() {
    this(null);
  }

  /**
   * No subject attribute is registered, though the wrapper's PublicKey has one.
   */
  protected PublicKey(Long keyType) {
    super(ObjectClass.PUBLIC_KEY, keyType);
    add(new BooleanAttribute(Attribute.ENCRYPT));
    add(new BooleanAttribute(Attribute.VERIFY));
    add(new BooleanAttribute(Attribute.VERIFY_RECOVER));
    add(new BooleanAttribute(Attribute.WRAP));
  }

  public BooleanAttribute getEncrypt() {
    return (BooleanAttribute) attributeTable_.get(Attribute.ENCRYPT);
  }

  public BooleanAttribute getVerify() {
    return (BooleanAttribute) attributeTable_.get(Attribute.VERIFY);
  }

  public BooleanAttribute getVerifyRecover() {
    return (BooleanAttribute) attributeTable_.get(Attribute.VERIFY_RECOVER);
  }

  public BooleanAttribute getWrap() {
    return (BooleanAttribute) attributeTable_.get(Attribute.WRAP);
  }
}
