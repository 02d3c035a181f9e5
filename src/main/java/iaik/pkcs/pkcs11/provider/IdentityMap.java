package iaik.pkcs.pkcs11.provider;

import java.util.IdentityHashMap;

/**
 * A map that compares its keys by identity.
 */
public class IdentityMap extends IdentityHashMap {

  /**
   * Creates a map for about the given number of entries.
   *
   * @param expectedSize The expected number of entries.
   */
  public IdentityMap(int expectedSize) {
    super(expectedSize);
  }

}
