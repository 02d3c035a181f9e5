package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * The parameters of a key derivation of this provider: the base key on the token, from
 * which the new key is derived, besides what a key generation spec holds.
 */
public class PKCS11KeyDerivationSpec extends PKCS11KeyGenerationSpec {

  /**
   * The key to derive the new key from.
   */
  protected SecretKey baseKey_;

  /**
   * Creates a key derivation spec.
   *
   * @param tokenManager The token manager of the token to derive the key on.
   * @param baseKey The token key to derive the new key from.
   * @param keyTemplate The template of the key to derive.
   * @param useROSession Whether to use a read-only session.
   * @param useUserSession Whether the user must be logged in.
   */
  public PKCS11KeyDerivationSpec(TokenManager tokenManager, SecretKey baseKey, SecretKey keyTemplate,
      boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    baseKey_ = baseKey;
  }

  public SecretKey getBaseKey() {
    return baseKey_;
  }

}
