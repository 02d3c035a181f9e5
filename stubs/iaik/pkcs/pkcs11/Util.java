// Stand-in for the IAIK PKCS#11 Wrapper's Util: written from the provider's calls, conversions for attribute values.
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

public class Util {

  // the unsigned big-endian bytes of the number, without a leading zero sign byte (the name is the provider's)
  public static byte[] unsignedBigIntergerToByteArray(BigInteger number) {
    if (number == null) {
      return null;
    }
    byte[] bytes = number.toByteArray();
    if (bytes.length > 1 && bytes[0] == 0) {
      byte[] unsigned = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
      return unsigned;
    }
    return bytes;
  }
}
