package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

/**
 * The parameters of a key agreement of this provider: the token and the template of the
 * secret key to derive, if any.
 */
public class PKCS11KeyAgreementSpec extends PKCS11Spec {

  /**
   * The template of the derived key, may be <code>null</code>.
   */
  protected iaik.pkcs.pkcs11.objects.Object keyTemplate_;

  /**
   * Creates a key agreement spec.
   *
   * @param tokenManager The token manager of the token to work on.
   * @param keyTemplate The template of the derived key, may be <code>null</code>.
   * @param useROSession Whether to use a read-only session.
   * @param useUserSession Whether the user must be logged in.
   */
  public PKCS11KeyAgreementSpec(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Object keyTemplate,
      boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    keyTemplate_ = keyTemplate;
  }

  public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() {
    return keyTemplate_;
  }

}
