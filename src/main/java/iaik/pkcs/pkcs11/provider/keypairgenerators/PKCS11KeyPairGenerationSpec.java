package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of a key pair generator of this provider: the token, the templates of
 * the two keys and the algorithm parameters, if any.
 */
public class PKCS11KeyPairGenerationSpec extends PKCS11Spec {

  /**
   * The template of the public key.
   */
  protected PublicKey publicKeyTemplate_;

  /**
   * The template of the private key.
   */
  protected PrivateKey privateKeyTemplate_;

  /**
   * The algorithm parameters, may be <code>null</code>.
   */
  protected AlgorithmParameterSpec algorithmParameterSpec_;

  /**
   * Creates a key pair generation spec.
   *
   * @param tokenManager The token manager of the token to generate the key pair on.
   * @param publicKeyTemplate The template of the public key.
   * @param privateKeyTemplate The template of the private key.
   * @param useROSession Whether to use a read-only session.
   * @param useUserSession Whether the user must be logged in.
   */
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, PublicKey publicKeyTemplate,
      PrivateKey privateKeyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, useROSession, useUserSession);
    publicKeyTemplate_ = publicKeyTemplate;
    privateKeyTemplate_ = privateKeyTemplate;
  }

  public PublicKey getPublicKeyTemplate() {
    return publicKeyTemplate_;
  }

  public PrivateKey getPrivateKeyTemplate() {
    return privateKeyTemplate_;
  }

  public AlgorithmParameterSpec getAlgorithmParameterSpec() {
    return algorithmParameterSpec_;
  }

  /**
   * Sets the algorithm parameters (e.g. a DHParameterSpec), whose values the key pair
   * generator adds to the templates.
   *
   * @param algorithmParameterSpec The algorithm parameters.
   */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) {
    algorithmParameterSpec_ = algorithmParameterSpec;
  }

}
