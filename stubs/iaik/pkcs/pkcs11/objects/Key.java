// Stand-in for the IAIK PKCS#11 Wrapper's Key: written from the provider's calls, the common attributes of keys.
package iaik.pkcs.pkcs11.objects;

public class Key extends Storage {

  /**
   * Only these five key attributes are registered here, while the IAIK wrapper's Key also has the
   * start date, end date and allowed mechanisms.
   */
  protected Key(Long objectClass, Long keyType) {
    super(objectClass);
    add(new LongAttribute(Attribute.KEY_TYPE));
    add(new ByteArrayAttribute(Attribute.ID));
    add(new BooleanAttribute(Attribute.DERIVE));
    add(new BooleanAttribute(Attribute.LOCAL));
    add(new LongAttribute(Attribute.KEY_GEN_MECHANISM));
    if (keyType != null) {
      setLong(Attribute.KEY_TYPE, keyType);
    }
  }

  public LongAttribute getKeyType() {
    return (LongAttribute) attributeTable_.get(Attribute.KEY_TYPE);
  }

  public ByteArrayAttribute getId() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.ID);
  }

  public BooleanAttribute getDerive() {
    return (BooleanAttribute) attributeTable_.get(Attribute.DERIVE);
  }

  public BooleanAttribute getLocal() {
    return (BooleanAttribute) attributeTable_.get(Attribute.LOCAL);
  }

  public LongAttribute getKeyGenMechanism() {
    return (LongAttribute) attributeTable_.get(Attribute.KEY_GEN_MECHANISM);
  }
}
