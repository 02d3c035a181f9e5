package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

/**
 * The parameters of a key generator of this provider: the token and the template of the
 * key to generate.
 */
public class PKCS11KeyGenerationSpec extends PKCS11Spec {

  /**
   * The template of the key to generate.
   */
  protected SecretKey keyTemplate_;

  /**
   * Creates a key generation spec.
   *
   * @param tokenManager The token manager of the token to generate the key on.
   * @param keyTemplate The template of the key to generate.
   * @param useROSession Whether to use a read-only session.
   * @param useUserSession Whether the user must be logged in.
   */
  public PKCS11KeyGenerationSpec(TokenManager tokenManager, SecretKey keyTemplate, boolean useROSession,
      boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    keyTemplate_ = keyTemplate;
  }

  public SecretKey getKeyTemplate() {
    return keyTemplate_;
  }

}
