// Stand-in for the IAIK PKCS#11 Wrapper's SecretKey: written from the provider's calls,
// the attributes of secret keys (CKO_SECRET_KEY), with the key value (CKA_VALUE).
package iaik.pkcs.pkcs11.objects;

/**
 * Secret key with boolean flags and CKA_VALUE; the no-argument form passes a null key type and
 * adds no CKA_VALUE_LEN, which subclasses request through the protected constructor.
 */
public class SecretKey extends Key {

  public SecretKey() {
    this(null, false);
  }

  // hasValueLen: keys of variable length also have CKA_VALUE_LEN
  protected SecretKey(Long keyType, boolean hasValueLen) {
    super(ObjectClass.SECRET_KEY, keyType);
    add(new BooleanAttribute(Attribute.SENSITIVE));
    add(new BooleanAttribute(Attribute.ENCRYPT));
    add(new BooleanAttribute(Attribute.DECRYPT));
    add(new BooleanAttribute(Attribute.SIGN));
    add(new BooleanAttribute(Attribute.VERIFY));
    add(new BooleanAttribute(Attribute.WRAP));
    add(new BooleanAttribute(Attribute.UNWRAP));
    add(new BooleanAttribute(Attribute.EXTRACTABLE));
    add(new BooleanAttribute(Attribute.ALWAYS_SENSITIVE));
    add(new BooleanAttribute(Attribute.NEVER_EXTRACTABLE));
    add(new ByteArrayAttribute(Attribute.VALUE));
    if (hasValueLen) {
      add(new LongAttribute(Attribute.VALUE_LEN));
    }
  }

  public BooleanAttribute getSensitive() {
    return (BooleanAttribute) attributeTable_.get(Attribute.SENSITIVE);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.VALUE);
  }

  public BooleanAttribute getExtractable() {
    return (BooleanAttribute) attributeTable_.get(Attribute.EXTRACTABLE);
  }

  public BooleanAttribute getAlwaysSensitive() {
    return (BooleanAttribute) attributeTable_.get(Attribute.ALWAYS_SENSITIVE);
  }

  public BooleanAttribute getNeverExtractable() {
    return (BooleanAttribute) attributeTable_.get(Attribute.NEVER_EXTRACTABLE);
  }
}
