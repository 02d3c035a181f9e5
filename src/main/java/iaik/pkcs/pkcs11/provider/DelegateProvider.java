package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Hands out software engines, which the engines of this provider use where the token
 * lacks a mechanism or a key is no token key. Each method returns <code>null</code> if
 * no engine for the algorithm is available.
 */
public interface DelegateProvider {

  public MessageDigest getMessageDigest(String algorithm);

  public Mac getMac(String algorithm);

  public Cipher getCipher(String algorithm);

  public Signature getSignature(String algorithm);

  public KeyFactory getKeyFactory(String algorithm);

  public SecretKeyFactory getSecretKeyFactory(String algorithm);

  public KeyAgreement getKeyAgreement(String algorithm);

  public AlgorithmParameters getParameters(String algorithm);

  /**
   * @param algorithm The algorithm, or <code>null</code> for the default one.
   */
  public SecureRandom getSecureRandom(String algorithm);

}
