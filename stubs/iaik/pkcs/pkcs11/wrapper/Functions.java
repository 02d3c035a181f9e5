// Stand-in for the IAIK PKCS#11 Wrapper's Functions: written from the provider's calls (hex output of byte arrays).
package iaik.pkcs.pkcs11.wrapper;

public class Functions {

  // the bytes as lower-case hex digits, "null" for null
  public static String toHexString(byte[] value) {
    if (value == null) {
      return "null";
    }
    StringBuilder buffer = new StringBuilder(2 * value.length);
    for (byte b : value) {
      buffer.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return buffer.toString();
  }
}
