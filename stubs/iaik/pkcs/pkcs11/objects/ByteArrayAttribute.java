// Stand-in for the IAIK PKCS#11 Wrapper's ByteArrayAttribute: written from the provider's calls, an attribute whose
// value is a byte array (big integers, DER encodings, IDs, key values).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.Functions;

public class ByteArrayAttribute extends Attribute {

  public ByteArrayAttribute(Long type) {
    super(type);
  }

  public byte[] getByteArrayValue() {
    return (byte[]) value_;
  }

  public void setByteArrayValue(byte[] value) {
    set(value);
  }

  public byte[] encode() {
    return (byte[]) value_;
  }

  // an empty value (e.g. an unset CKA_ID) is read as null
  public void decode(byte[] bytes) {
    set(bytes == null || bytes.length == 0 ? null : bytes);
  }

  public String toString() {
    return present_ && !sensitive_ ? Functions.toHexString((byte[]) value_) : super.toString();
  }
}
