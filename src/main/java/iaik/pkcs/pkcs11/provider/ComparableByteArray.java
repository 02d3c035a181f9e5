package iaik.pkcs.pkcs11.provider;

import java.util.Arrays;

/**
 * Wraps a byte array so that it can be a key of a map: two are equal if their contents are.
 */
public class ComparableByteArray {

  /**
   * The wrapped bytes.
   */
  protected byte[] bytes_;

  /**
   * Wraps the given bytes.
   *
   * @param bytes The bytes to wrap.
   */
  public ComparableByteArray(byte[] bytes) {
    bytes_ = bytes;
  }

  public boolean equals(Object other) {
    return (other instanceof ComparableByteArray) && Arrays.equals(((ComparableByteArray) other).bytes_, bytes_);
  }

  public int hashCode() {
    return Arrays.hashCode(bytes_);
  }

}
