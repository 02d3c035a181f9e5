// Stand-in for the IAIK PKCS#11 Wrapper's CharArrayAttribute: written from the provider's calls, a text attribute
// (CK_UTF8CHAR array, e.g. the label).
package iaik.pkcs.pkcs11.objects;

import java.nio.charset.StandardCharsets;

public class CharArrayAttribute extends Attribute {

  public CharArrayAttribute(Long type) {
    super(type);
  }

  public char[] getCharArrayValue() {
    return (char[]) value_;
  }

  public void setCharArrayValue(char[] value) {
    set(value);
  }

  public byte[] encode() {
    return value_ == null ? null : new String((char[]) value_).getBytes(StandardCharsets.UTF_8);
  }

  // an empty value (e.g. an unset CKA_LABEL) is read as null
  public void decode(byte[] bytes) {
    set(bytes == null || bytes.length == 0 ? null : new String(bytes, StandardCharsets.UTF_8).toCharArray());
  }

  public String toString() {
    return present_ && !sensitive_ && value_ != null ? new String((char[]) value_) : super.toString();
  }
}
