package iaik.pkcs.pkcs11.provider;

/**
 * Constants used throughout the provider.
 */
public class Constants {

  /**
   * The line separator of this platform.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

}
