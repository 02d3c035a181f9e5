package iaik.pkcs.pkcs11.provider;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

/**
 * The key store over the objects of a token, as built by {@link TokenManager#getKeyStore()}.
 */
public class TokenKeyStore extends KeyStore {

  /**
   * Creates a key store working through the given key store implementation.
   *
   * @param keyStoreSpi The key store implementation.
   * @param provider The provider of the key store.
   * @param type The type of the key store.
   */
  public TokenKeyStore(KeyStoreSpi keyStoreSpi, Provider provider, String type) {
    super(keyStoreSpi, provider, type);
  }

}
