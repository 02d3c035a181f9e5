// Stand-in for the IAIK PKCS#11 Wrapper's Attribute: written from the provider's calls, one attribute (CK_ATTRIBUTE)
// of a PKCS#11 object or template. Only present attributes go to the library; one that the token keeps
// secret (CKR_ATTRIBUTE_SENSITIVE) is present and sensitive, without a value.
package iaik.pkcs.pkcs11.objects;

public abstract class Attribute implements Cloneable {

  // attribute types (CKA_), the keys of Object.getAttributeTable()
  public static final Long CLASS = 0x0L;
  public static final Long TOKEN = 0x1L;
  public static final Long PRIVATE = 0x2L;
  public static final Long LABEL = 0x3L;
  public static final Long VALUE = 0x11L;
  public static final Long CERTIFICATE_TYPE = 0x80L;
  public static final Long ISSUER = 0x81L;
  public static final Long SERIAL_NUMBER = 0x82L;
  public static final Long AC_ISSUER = 0x83L;
  public static final Long OWNER = 0x84L;
  public static final Long ATTR_TYPES = 0x85L;
  public static final Long KEY_TYPE = 0x100L;
  public static final Long SUBJECT = 0x101L;
  public static final Long ID = 0x102L;
  public static final Long SENSITIVE = 0x103L;
  public static final Long ENCRYPT = 0x104L;
  public static final Long DECRYPT = 0x105L;
  public static final Long WRAP = 0x106L;
  public static final Long UNWRAP = 0x107L;
  public static final Long SIGN = 0x108L;
  public static final Long SIGN_RECOVER = 0x109L;
  public static final Long VERIFY = 0x10AL;
  public static final Long VERIFY_RECOVER = 0x10BL;
  public static final Long DERIVE = 0x10CL;
  public static final Long MODULUS = 0x120L;
  public static final Long MODULUS_BITS = 0x121L;
  public static final Long PUBLIC_EXPONENT = 0x122L;
  public static final Long PRIVATE_EXPONENT = 0x123L;
  public static final Long PRIME_1 = 0x124L;
  public static final Long PRIME_2 = 0x125L;
  public static final Long EXPONENT_1 = 0x126L;
  public static final Long EXPONENT_2 = 0x127L;
  public static final Long COEFFICIENT = 0x128L;
  public static final Long PRIME = 0x130L;
  public static final Long SUBPRIME = 0x131L;
  public static final Long BASE = 0x132L;
  public static final Long VALUE_BITS = 0x160L;
  public static final Long VALUE_LEN = 0x161L;
  public static final Long EXTRACTABLE = 0x162L;
  public static final Long LOCAL = 0x163L;
  public static final Long NEVER_EXTRACTABLE = 0x164L;
  public static final Long ALWAYS_SENSITIVE = 0x165L;
  public static final Long KEY_GEN_MECHANISM = 0x166L;
  public static final Long EC_PARAMS = 0x180L;
  public static final Long EC_POINT = 0x181L;
  public static final Long AUTH_PIN_FLAGS = 0x201L;

  protected Long type_;
  protected boolean present_;
  protected boolean sensitive_;
  protected java.lang.Object value_;

  protected Attribute(Long type) {
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    type_ = type;
  }

  // the CKA_ type
  public Long getType() {
    return type_;
  }

  public boolean isPresent() {
    return present_;
  }

  public void setPresent(boolean present) {
    present_ = present;
  }

  public boolean isSensitive() {
    return sensitive_;
  }

  public void setSensitive(boolean sensitive) {
    sensitive_ = sensitive;
  }

  // sets the value and marks the attribute present and not sensitive
  protected void set(java.lang.Object value) {
    value_ = value;
    present_ = true;
    sensitive_ = false;
  }

  // the value as the bytes of a CK_ATTRIBUTE's pValue (null: no value)
  public abstract byte[] encode();

  // takes the value from the bytes that the library gave for this attribute
  public abstract void decode(byte[] bytes);

  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  public boolean equals(java.lang.Object other) {
    if (!(other instanceof Attribute)) {
      return false;
    }
    Attribute attribute = (Attribute) other;
    return type_.equals(attribute.type_) && present_ == attribute.present_ && sensitive_ == attribute.sensitive_
        && java.util.Arrays.equals(encode(), attribute.encode());
  }

  public int hashCode() {
    return type_.hashCode() ^ java.util.Arrays.hashCode(encode());
  }

  public String toString() {
    return !present_ ? "<not present>" : sensitive_ ? "<sensitive>" : String.valueOf(value_);
  }
}
