/*
 * Lets the provider shape keys in two ways: the template getters give the key or key-pair template
 * that a generator fills, either from a key size or from a parameter spec, and the handle methods
 * take the key or key spec an engine was given and return the one the engine goes on with.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.KeyPair;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

/**
 * The global key handler, which the engines ask for key templates and hand the keys
 * they get, so that it may turn them into token keys. The provider creates the class
 * named in its global property <code>globalKeyHandler</code>.
 */
public interface KeyHandler {

  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithm, int keySize)
      throws InvalidParameterException;

  /**
   * Overload for parameter specs; a spec it rejects ends in InvalidAlgorithmParameterException
   * instead of InvalidParameterException.
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec algParams) throws InvalidAlgorithmParameterException;

  /**
   * The returned pair holds the templates of both keys to generate.
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm, int keySize) throws InvalidParameterException;

  public KeyPair getKeyPairGeneratorTemplate(String algorithm, AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException;

  public Key handleCipherKey(String algorithm, int usage, Key key) throws InvalidKeyException;

  public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec parameterSpec)
      throws InvalidKeyException;

  public Key handleKeyAgreementPhaseKey(String algorithm, Key key) throws InvalidKeyException;

  /**
   * Returns a KeySpec, so the handler may swap the spec before the key factory builds a key from
   * it.
   */
  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keySpec)
      throws InvalidKeySpecException;

  public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keySpec)
      throws InvalidKeySpecException;

  public Key handleKeyFactoryTranslateKey(String algorithm, Key key) throws InvalidKeyException;

  public Key handleMacKey(String algorithm, Key key) throws InvalidKeyException;

  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keySpec)
      throws InvalidKeySpecException;

  public SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, SecretKey key)
      throws InvalidKeyException;

  /**
   * Signing and verification keep their key types, so the result fits the signature engine's
   * private or public key slot.
   */
  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key) throws InvalidKeyException;

  public PublicKey handleVerificationKey(String algorithm, PublicKey key) throws InvalidKeyException;

}
