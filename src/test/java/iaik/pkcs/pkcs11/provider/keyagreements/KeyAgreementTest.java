/*
 * Tests Diffie-Hellman key agreement through the token provider in three cases: against a software
 * SunJCE party, between two token key pairs, and with a software phase key that must be refused.
 * The global DefaultKeyHandler is state shared by all tests. One test turns its auto-conversion
 * on, and the @After method turns it off after each test so the setting cannot reach later tests.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.DefaultKeyHandler;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import org.junit.After;
import org.junit.Test;

public class KeyAgreementTest {

  private final IAIKPkcs11 provider_ = TestToken.provider();

  /**
   * The handler is global, so its settings outlive each test instance; the cast fails if the
   * global handler is not a DefaultKeyHandler.
   */
  private final DefaultKeyHandler keyHandler_ = (DefaultKeyHandler) IAIKPkcs11.getGlobalKeyHandler();

  @After
  public void stopConversion() {
    keyHandler_.setAutoConversion(false);
  }

  @Test
  public void dhWithASoftwarePartyGivesTheSameSecret() throws Exception {
    KeyPair token = KeyPairGenerator.getInstance("DH", provider_).generateKeyPair();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "SunJCE");
    // The software pair must use the same group parameters as the token key, or the two sides
    // would not reach one shared secret.
    generator.initialize(((IAIKPKCS11DhPrivateKey) token.getPrivate()).getParams());
    KeyPair software = generator.generateKeyPair();
    // Re-encoding the token public key as X.509 through the default provider gives a plain key for
    // SunJCE to use as its phase key.
    PublicKey tokenPublic = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(token.getPublic().getEncoded()));
    KeyAgreement jdk = KeyAgreement.getInstance("DiffieHellman", "SunJCE");
    jdk.init(software.getPrivate());
    jdk.doPhase(tokenPublic, true);

    // the key handler puts the software public key on the token
    keyHandler_.setAutoConversion(true);
    KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman", provider_);
    agreement.init(token.getPrivate());
    // The software public key is passed in directly; this only works because auto-conversion is
    // on, as phaseKeysMustBeTokenKeys shows.
    agreement.doPhase(software.getPublic(), true);
    assertArrayEquals(jdk.generateSecret(), agreement.generateSecret());
    // Init and doPhase are repeated before the second generateSecret, which must return a token
    // secret key typed as AES.
    agreement.init(token.getPrivate());
    agreement.doPhase(software.getPublic(), true);
    SecretKey key = agreement.generateSecret("AES");
    assertTrue(key instanceof IAIKPKCS11SecretKey);
    assertEquals("AES", key.getAlgorithm());
  }

  @Test
  public void tokenPartiesAgreeWithoutParametersAndAgainWithoutInit() throws Exception {
    KeyPair first = KeyPairGenerator.getInstance("DH", provider_).generateKeyPair();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider_);
    generator.initialize(((IAIKPKCS11DhPrivateKey) first.getPrivate()).getParams());
    KeyPair second = generator.generateKeyPair();
    KeyAgreement other = KeyAgreement.getInstance("DiffieHellman", provider_);
    other.init(second.getPrivate());
    other.doPhase(first.getPublic(), true);
    byte[] expected = other.generateSecret();

    KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman", provider_);
    // A null parameter spec must be accepted in place of explicit parameters.
    agreement.init(first.getPrivate(), (AlgorithmParameterSpec) null);
    agreement.doPhase(second.getPublic(), true);
    assertEquals("AES", agreement.generateSecret("AES").getAlgorithm());
    // No new init comes after generateSecret: the agreement must keep its private key, so a new
    // doPhase must again give the secret that the other party computed.
    agreement.doPhase(second.getPublic(), true);
    assertArrayEquals(expected, agreement.generateSecret());
  }

  @Test
  public void phaseKeysMustBeTokenKeys() throws Exception {
    KeyPair token = KeyPairGenerator.getInstance("DH", provider_).generateKeyPair();
    KeyAgreement agreement = KeyAgreement.getInstance("DiffieHellman", provider_);
    agreement.init(token.getPrivate());
    try {
      // Without auto-conversion a SunJCE public key is refused, and the test expects a
      // NullPointerException with this exact message.
      agreement.doPhase(KeyPairGenerator.getInstance("DH", "SunJCE").generateKeyPair().getPublic(), true);
      fail("software phase key without conversion");
    } catch (NullPointerException ex) {
      assertEquals("Argument \"key\" must be of type IAIKPKCS11Key.", ex.getMessage());
    }
  }

}
