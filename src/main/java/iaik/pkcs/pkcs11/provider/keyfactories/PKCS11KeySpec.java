package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.KeySpec;

/**
 * A key spec for the key factories of this provider: it wraps a software key spec that
 * is to become a key on the token, with the token and a template of further attributes.
 */
public class PKCS11KeySpec extends PKCS11Spec implements KeySpec {

  /**
   * The software key spec.
   */
  protected KeySpec keySpec_;

  /**
   * Further attributes of the key, may be <code>null</code>.
   */
  protected iaik.pkcs.pkcs11.objects.Object keyTemplate_;

  /**
   * Creates a key spec.
   *
   * @param keySpec The software key spec.
   * @param tokenManager The token manager of the token to make the key on.
   * @param keyTemplate Further attributes of the key, may be <code>null</code>.
   * @param useROSession Whether to use a read-only session.
   * @param useUserSession Whether the user must be logged in.
   */
  public PKCS11KeySpec(KeySpec keySpec, TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Object keyTemplate,
      boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    keySpec_ = keySpec;
    keyTemplate_ = keyTemplate;
  }

  public KeySpec getKeySpec() {
    return keySpec_;
  }

  public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() {
    return keyTemplate_;
  }

}
