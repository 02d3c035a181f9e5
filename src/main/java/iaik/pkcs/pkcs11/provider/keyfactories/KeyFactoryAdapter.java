package iaik.pkcs.pkcs11.provider.keyfactories;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Provider;

/**
 * A KeyFactory over a key factory implementation of this provider, which the token keys
 * use to give their encodings.
 */
public class KeyFactoryAdapter extends KeyFactory {

  /**
   * Creates a key factory working through the given implementation.
   *
   * @param keyFactorySpi The key factory implementation.
   * @param provider The provider.
   * @param algorithm The algorithm of the keys.
   */
  public KeyFactoryAdapter(KeyFactorySpi keyFactorySpi, Provider provider, String algorithm) {
    super(keyFactorySpi, provider, algorithm);
  }

}
