package iaik.pkcs.pkcs11.provider;

import java.security.ProviderException;

/**
 * The runtime exception of the IAIK PKCS#11 provider. Engines throw it where the JCA
 * engine interfaces declare no exception for a token problem.
 */
public class IAIKPkcs11Exception extends ProviderException {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The detail message.
   */
  public IAIKPkcs11Exception(String message) {
    super(message);
  }

}
