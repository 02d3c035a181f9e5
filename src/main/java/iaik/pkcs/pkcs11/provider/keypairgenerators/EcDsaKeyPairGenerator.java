package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the key-pair generator for ECDSA key pairs.<br>
 * 
 * @see iaik.pkcs.pkcs11.provider.IAIKPkcs11
 * @see iaik.pkcs.pkcs11.objects.Object
 */
public class EcDsaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    // Key for the default template lookup. No parameter spec is accepted, so all key attributes
    // come from the templates.
    return "ECDSA";
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.ECDSA_KEY_PAIR_GEN;
  }

}
