// Stand-in for the IAIK PKCS#11 Wrapper's PrivateKey: written from the provider's calls,
// the attributes of private keys (CKO_PRIVATE_KEY).
package iaik.pkcs.pkcs11.objects;

public class PrivateKey extends Key {

  public PrivateKey() {
    this(null);
  }

  /**
   * Unlike the wrapper's PrivateKey, this registers no subject attribute, and no getter returns
   * the extractable attribute it adds.
   */
  protected PrivateKey(Long keyType) {
    super(ObjectClass.PRIVATE_KEY, keyType);
    add(new BooleanAttribute(Attribute.SENSITIVE));
    add(new BooleanAttribute(Attribute.DECRYPT));
    add(new BooleanAttribute(Attribute.SIGN));
    add(new BooleanAttribute(Attribute.SIGN_RECOVER));
    add(new BooleanAttribute(Attribute.UNWRAP));
    add(new BooleanAttribute(Attribute.EXTRACTABLE));
    add(new BooleanAttribute(Attribute.ALWAYS_SENSITIVE));
    add(new BooleanAttribute(Attribute.NEVER_EXTRACTABLE));
    add(new LongAttribute(Attribute.AUTH_PIN_FLAGS));
  }

  public BooleanAttribute getSensitive() {
    return (BooleanAttribute) attributeTable_.get(Attribute.SENSITIVE);
  }

  public BooleanAttribute getDecrypt() {
    return (BooleanAttribute) attributeTable_.get(Attribute.DECRYPT);
  }

  public BooleanAttribute getSign() {
    return (BooleanAttribute) attributeTable_.get(Attribute.SIGN);
  }

  public BooleanAttribute getSignRecover() {
    return (BooleanAttribute) attributeTable_.get(Attribute.SIGN_RECOVER);
  }

  public BooleanAttribute getUnwrap() {
    return (BooleanAttribute) attributeTable_.get(Attribute.UNWRAP);
  }

  public BooleanAttribute getAlwaysSensitive() {
    return (BooleanAttribute) attributeTable_.get(Attribute.ALWAYS_SENSITIVE);
  }

  public BooleanAttribute getNeverExtractable() {
    return (BooleanAttribute) attributeTable_.get(Attribute.NEVER_EXTRACTABLE);
  }

  public LongAttribute getAuthPinFlags() {
    return (LongAttribute) attributeTable_.get(Attribute.AUTH_PIN_FLAGS);
  }
}
