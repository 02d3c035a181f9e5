/*
 * Tests the provider's KeyGenerator services: plain secret key generation, template-driven
 * generation through a PKCS11KeyGenerationSpec that stores a labeled token object, key-size
 * checks, and key derivation. For generators and derivations the test token does not support, the
 * tests expect the request to reach the token and fail there with CKR_MECHANISM_INVALID.
 * Derivation generators must be given a PKCS11KeyDerivationSpec before generateKey.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import static iaik.pkcs.pkcs11.provider.TokenErrors.assertTokenError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.Collections;

import javax.crypto.KeyGenerator;

import org.junit.Test;

public class KeyGenerationTest {

  private final IAIKPkcs11 provider_ = TestToken.provider();

  @Test
  public void generatesSecretKeysOnTheToken() throws Exception {
    for (String algorithm : new String[] {"AES", "DES", "DES2", "DESede", "GenericSecret"}) {
      IAIKPKCS11SecretKey key = (IAIKPKCS11SecretKey) KeyGenerator.getInstance(algorithm, provider_).generateKey();
      // Keys generated without a spec must be session objects, with the token attribute false.
      assertFalse(key.getKeyObject().getToken().getBooleanValue());
    }
    KeyGenerator generator = KeyGenerator.getInstance("AES", provider_);
    // A key size of 256 bits must show up as a value length of 32 bytes.
    generator.init(256);
    AESSecretKey aes = (AESSecretKey) ((IAIKPKCS11SecretKey) generator.generateKey()).getKeyObject();
    assertEquals(32L, aes.getValueLen().getLongValue().longValue());
  }

  @Test
  public void generatesTokenObjectsAsTheSpecAsks() throws Exception {
    AESSecretKey template = new AESSecretKey();
    // The template asks for a permanent 16-byte token object with a label, and that label is
    // checked below as a key store alias; a read-write session is requested because the object is
    // stored on the token.
    template.getValueLen().setLongValue(new Long(16));
    template.getToken().setBooleanValue(Boolean.TRUE);
    template.getLabel().setCharArrayValue("generated-aes".toCharArray());
    KeyGenerator generator = KeyGenerator.getInstance("AES", provider_);
    generator.init(new PKCS11KeyGenerationSpec(provider_.getTokenManager(), template,
        PKCS11Spec.USE_READ_WRITE_SESSION, PKCS11Spec.USE_USER_SESSION));
    IAIKPKCS11SecretKey key = (IAIKPKCS11SecretKey) generator.generateKey();
    assertTrue(key.getKeyObject().getToken().getBooleanValue());
    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider_);
    // Loaded without a stream or password; after that the generated key must be listed under its
    // label.
    keyStore.load(null, null);
    assertTrue(Collections.list(keyStore.aliases()).contains("generated-aes"));
    // The entry is removed so it does not stay on the token under the same alias.
    keyStore.deleteEntry("generated-aes");
  }

  @Test
  public void keySizesOutsideTheRangeAreRefused() throws Exception {
    // Each row holds refused sizes for the algorithm at the same index: AES 100 and 512, DES 57
    // and 192, GenericSecret 7 and 0.
    int[][] sizes = {{100, 512}, {57, 192}, {7, 0}};
    String[] algorithms = {"AES", "DES", "GenericSecret"};
    for (int i = 0; i < algorithms.length; i++) {
      for (int size : sizes[i]) {
        try {
          KeyGenerator.getInstance(algorithms[i], provider_).init(size);
          fail(algorithms[i] + " key size " + size);
        } catch (InvalidParameterException ex) {
          assertEquals("Invalid key size: " + size, ex.getMessage());
        }
      }
    }
  }

  @Test
  public void algorithmsTheTokenLacksReachIt() throws Exception {
    for (String algorithm : new String[] {"CAST", "CAST3", "CAST128", "IDEA", "RC2", "RC4", "RC5"}) {
      assertTokenError("CKR_MECHANISM_INVALID", () -> KeyGenerator.getInstance(algorithm, provider_).generateKey());
    }
  }

  @Test
  public void keyDerivationReachesTheToken() throws Exception {
    GenericSecretKey template = new GenericSecretKey();
    template.getValueLen().setLongValue(new Long(16));
    IAIKPKCS11SecretKey base = (IAIKPKCS11SecretKey) KeyGenerator.getInstance("GenericSecret", provider_).generateKey();
    for (String algorithm : new String[] {"MD2", "MD5", "SHA1", "SHA256", "SHA384", "SHA512"}) {
      KeyGenerator derivation = KeyGenerator.getInstance(algorithm + "Derivation", provider_);
      derivation.init(new PKCS11KeyDerivationSpec(provider_.getTokenManager(),
          (iaik.pkcs.pkcs11.objects.SecretKey) base.getKeyObject(), template,
          PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION));
      // Init with the spec succeeds; only generateKey fails, on the token.
      assertTokenError("CKR_MECHANISM_INVALID", () -> derivation.generateKey());
    }
  }

  @Test
  public void keyDerivationNeedsItsSpec() throws Exception {
    // Calling generateKey before init must throw IllegalStateException, and init with a plain key
    // size must be unsupported.
    KeyGenerator derivation = KeyGenerator.getInstance("SHA1Derivation", provider_);
    try {
      derivation.generateKey();
      fail("derived without a spec");
    } catch (IllegalStateException ex) {
      assertEquals("Key generator (derivator) not initialized!", ex.getMessage());
    }
    try {
      derivation.init(128);
      fail("derivation initialized with a key size");
    } catch (UnsupportedOperationException ex) {
      // expected
    }
  }

}
