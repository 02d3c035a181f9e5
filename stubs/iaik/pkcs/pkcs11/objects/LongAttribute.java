// Stand-in for the IAIK PKCS#11 Wrapper's LongAttribute: written from the provider's calls, a CK_ULONG attribute
// (a C unsigned long in the platform's size and byte order).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.NativeLong;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LongAttribute extends Attribute {

  public LongAttribute(Long type) {
    super(type);
  }

  public Long getLongValue() {
    return (Long) value_;
  }

  public void setLongValue(Long value) {
    set(value);
  }

  public byte[] encode() {
    if (value_ == null) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.allocate(NativeLong.SIZE).order(ByteOrder.nativeOrder());
    long value = ((Long) value_).longValue();
    if (NativeLong.SIZE == 8) {
      buffer.putLong(value);
    } else {
      buffer.putInt((int) value);
    }
    return buffer.array();
  }

  public void decode(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      set(null);
      return;
    }
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    set(Long.valueOf(bytes.length >= 8 ? buffer.getLong() : buffer.getInt() & 0xFFFFFFFFL));
  }
}
