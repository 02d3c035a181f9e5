/*
 * Tests the provider's KeyFactory and SecretKeyFactory. Specs for software-made keys, encoded or
 * by component and wrapped in a PKCS11KeySpec, must come back as token key objects. Public values
 * and non-sensitive secret values can be read back as specs. Private keys, and secrets created
 * without a template, raise NonExtractableComponentException. Mismatched spec types are refused,
 * and the token refuses some secret key algorithms with a token error. The onToken helper binds
 * each spec to the same token manager and session choices.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import static iaik.pkcs.pkcs11.provider.TokenErrors.assertTokenError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeyFactoryTest {

  private final IAIKPkcs11 provider_ = TestToken.provider();

  private final TokenManager tokenManager_ = provider_.getTokenManager();

  /**
   * Wraps a plain spec with the shared token manager, an optional attribute template (null in most
   * calls) and the session settings: a read-only session used as the user.
   */
  private PKCS11KeySpec onToken(KeySpec keySpec, iaik.pkcs.pkcs11.objects.Object template) {
    return new PKCS11KeySpec(keySpec, tokenManager_, template, PKCS11Spec.USE_READ_ONLY_SESSION,
        PKCS11Spec.USE_USER_SESSION);
  }

  @Test
  public void encodedSoftwareKeysBecomeTokenKeys() throws Exception {
    // Each pair holds the software algorithm name and the name used for the provider's factory; EC
    // is requested from the provider as ECDSA.
    String[][] algorithms = {{"RSA", "RSA"}, {"DSA", "DSA"}, {"DH", "DH"}, {"EC", "ECDSA"}};
    for (String[] algorithm : algorithms) {
      KeyPair software = KeyPairGenerator.getInstance(algorithm[0]).generateKeyPair();
      KeyFactory factory = KeyFactory.getInstance(algorithm[1], provider_);
      PublicKey publicKey = factory.generatePublic(onToken(new X509EncodedKeySpec(software.getPublic().getEncoded()), null));
      PrivateKey privateKey = factory.generatePrivate(onToken(new PKCS8EncodedKeySpec(software.getPrivate().getEncoded()), null));
      assertTrue(publicKey instanceof IAIKPKCS11PublicKey);
      assertTrue(privateKey instanceof IAIKPKCS11PrivateKey);
      // Round trip: the token public key's X.509 encoding must rebuild a key equal to the original
      // software key.
      byte[] encoded = factory.getKeySpec(publicKey, X509EncodedKeySpec.class).getEncoded();
      assertEquals(software.getPublic(), KeyFactory.getInstance(algorithm[0]).generatePublic(new X509EncodedKeySpec(encoded)));
      // Private keys imported with a null template must not be extractable as PKCS#8.
      try {
        factory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class);
        fail(algorithm[0] + " private key extracted");
      } catch (NonExtractableComponentException ex) {
        // expected: the token keeps private values sensitive
      }
    }
  }

  @Test
  public void rsaKeySpecsBecomeTokenKeysThatSign() throws Exception {
    KeyPair software = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    KeyFactory jdk = KeyFactory.getInstance("RSA");
    KeyFactory factory = KeyFactory.getInstance("RSA", provider_);
    // Component specs, the CRT private spec and the modulus and exponent public spec, go through
    // the same onToken wrapper as the encoded specs.
    PrivateKey privateKey = factory.generatePrivate(onToken(jdk.getKeySpec(software.getPrivate(), RSAPrivateCrtKeySpec.class), null));
    PublicKey publicKey = factory.generatePublic(onToken(jdk.getKeySpec(software.getPublic(), RSAPublicKeySpec.class), null));
    assertEquals(jdk.getKeySpec(software.getPublic(), RSAPublicKeySpec.class).getModulus(),
        factory.getKeySpec(publicKey, RSAPublicKeySpec.class).getModulus());
    // A signature from the imported private key that the original software public key verifies
    // shows the token holds the same key material.
    Signature signer = Signature.getInstance("SHA256withRSA", provider_);
    signer.initSign(privateKey);
    signer.update(new byte[10]);
    Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    verifier.initVerify(software.getPublic());
    verifier.update(new byte[10]);
    assertTrue(verifier.verify(signer.sign()));
  }

  @Test
  public void wrongSpecsAreRefused() throws Exception {
    KeyPair keyPair = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    try {
      KeyFactory.getInstance("RSA", provider_).getKeySpec(keyPair.getPublic(), DSAPublicKeySpec.class);
      fail("RSA key given as DSA spec");
    } catch (InvalidKeySpecException ex) {
      // The message is checked with startsWith because it may carry more text after this sentence.
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("The given key spec class is invalid."));
    }
    KeyPair dh = KeyPairGenerator.getInstance("DH").generateKeyPair();
    try {
      // A DH public spec given to the DSA factory must be refused, not imported.
      KeyFactory.getInstance("DSA", provider_).generatePublic(onToken(KeyFactory.getInstance("DH").getKeySpec(dh.getPublic(), DHPublicKeySpec.class), null));
      fail("DH spec made a DSA key");
    } catch (InvalidKeySpecException ex) {
      // expected
    }
  }

  @Test
  public void secretKeySpecsBecomeTokenSecretKeys() throws Exception {
    // 24 bytes, all zero but one, a length that fits AES (192-bit), DESede and generic secrets
    // alike.
    byte[] value = new byte[24];
    value[3] = 9;
    // The template marks the keys as non-sensitive and extractable so that their values can be
    // read back; the GenericTemplate takes the attributes present in it.
    SecretKey template = new SecretKey();
    template.getSensitive().setBooleanValue(Boolean.FALSE);
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    GenericTemplate attributes = new GenericTemplate();
    attributes.addAllPresentAttributes(template);
    String[][] algorithms = {{"AES", "AES"}, {"DESede", "DESede"}, {"Generic", "GENERIC_SECRET"}};
    for (String[] algorithm : algorithms) {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm[0], provider_);
      javax.crypto.SecretKey key = factory.generateSecret(onToken(new SecretKeySpec(value, algorithm[0]), attributes));
      // The token reports generic secrets as GENERIC_SECRET, not Generic.
      assertEquals(algorithm[1], key.getAlgorithm());
      assertArrayEquals(value, ((SecretKeySpec) factory.getKeySpec(key, SecretKeySpec.class)).getEncoded());
    }
    javax.crypto.SecretKey des = SecretKeyFactory.getInstance("DES", provider_).generateSecret(
        onToken(new DESKeySpec(value), attributes));
    // DESKeySpec takes the first 8 bytes of value, and the token DES key must encode to exactly
    // those bytes.
    assertArrayEquals(new DESKeySpec(value).getKey(), des.getEncoded());
    SecretKeyFactory factory = SecretKeyFactory.getInstance("Generic", provider_);
    // The same value with a null template must give a key whose value cannot be extracted.
    javax.crypto.SecretKey sensitive = factory.generateSecret(onToken(new SecretKeySpec(value, "Generic"), null));
    try {
      factory.getKeySpec(sensitive, SecretKeySpec.class);
      fail("sensitive secret key extracted");
    } catch (NonExtractableComponentException ex) {
      // expected
    }
    // For these algorithms the import reaches the token, which refuses it with
    // CKR_ATTRIBUTE_VALUE_INVALID.
    for (String algorithm : new String[] {"IDEA", "RC2", "RC4", "RC5"}) {
      assertTokenError("CKR_ATTRIBUTE_VALUE_INVALID", () -> SecretKeyFactory.getInstance(algorithm, provider_)
          .generateSecret(onToken(new SecretKeySpec(new byte[16], algorithm), null)));
    }
  }

}
