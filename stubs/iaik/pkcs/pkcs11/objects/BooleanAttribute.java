// Stand-in for the IAIK PKCS#11 Wrapper's BooleanAttribute: written from the provider's calls, a CK_BBOOL attribute.
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

  public BooleanAttribute(Long type) {
    super(type);
  }

  public Boolean getBooleanValue() {
    return (Boolean) value_;
  }

  public void setBooleanValue(Boolean value) {
    set(value);
  }

  public byte[] encode() {
    return value_ == null ? null : new byte[] { (byte) (((Boolean) value_).booleanValue() ? 1 : 0) };
  }

  public void decode(byte[] bytes) {
    set(bytes == null || bytes.length == 0 ? null : Boolean.valueOf(bytes[0] != 0));
  }
}
