/*
 * Tests that the provider hands work the token cannot do to software providers, and that the
 * results match BouncyCastle, SunJCE and SunEC. This covers a digest, AES with a software key,
 * algorithms whose names differ between providers, and RSA PSS and X9.31 signatures. It also tests
 * that with delegation turned off, the missing support is reported as an error. Delegation is a
 * static, global switch, so the @After method turns it back on after each test.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;

public class DelegationTest {

  private static final byte[] DATA = "data for the software".getBytes();

  private final IAIKPkcs11 provider_ = TestToken.provider();

  @After
  public void enableDelegation() {
    // Without this, the test that disables delegation would leave it off for every later test in
    // the same JVM.
    IAIKPkcs11.setEnableSoftwareDelegation(true);
  }

  @Test
  public void enginesTheTokenLacksWorkInSoftware() throws Exception {
    // BouncyCastle's MD2 serves as the reference value. With the mechanism check on, ProviderTest
    // shows that the token registers no MD2.
    byte[] expected = MessageDigest.getInstance("MD2", new BouncyCastleProvider()).digest(DATA);
    assertArrayEquals(expected, MessageDigest.getInstance("MD2", provider_).digest(DATA));
    // A SecretKeySpec is a software key, not a token object, so this cipher works only through
    // delegation. The test with delegation disabled shows the same key being refused.
    SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, key, iv);
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
  }

  private static boolean verify(Signature signature, PublicKey key, byte[] value) throws Exception {
    // initVerify resets the engine, so the same Signature object that has just signed can be
    // passed in to verify.
    signature.initVerify(key);
    signature.update(DATA);
    return signature.verify(value);
  }

  @Test
  public void softwareProvidersAreAskedByTheirOwnNames() throws Exception {
    Provider software = new BouncyCastleProvider();
    // ECB without padding needs whole 8-byte blocks. DATA has 21 bytes, and copyOf cuts it to 16,
    // which gives two blocks.
    byte[] blocks = Arrays.copyOf(DATA, 16);
    SecretKeySpec castKey = new SecretKeySpec(new byte[16], "CAST5");
    Cipher cast = Cipher.getInstance("CAST5/ECB/NoPadding", software);
    cast.init(Cipher.ENCRYPT_MODE, castKey);
    // The provider's name CAST128 must reach BouncyCastle's CAST5, and later MacDES must reach
    // DESMAC. Matching output shows that each delegate was found under its own name.
    Cipher cast128 = Cipher.getInstance("CAST128/ECB/NoPadding", provider_);
    cast128.init(Cipher.ENCRYPT_MODE, castKey);
    assertArrayEquals(cast.doFinal(blocks), cast128.doFinal(blocks));
    SecretKeySpec desKey = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "DES");
    Mac desMac = Mac.getInstance("DESMAC", software);
    desMac.init(desKey);
    Mac macDes = Mac.getInstance("MacDES", provider_);
    macDes.init(desKey);
    assertArrayEquals(desMac.doFinal(DATA), macDes.doFinal(DATA));
    KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
    Signature rawEcdsa = Signature.getInstance("RawECDSA", provider_);
    rawEcdsa.initSign(ec.getPrivate());
    // RawECDSA signs the given bytes unchanged, so the test hashes them with SHA-256 first.
    // SunEC's SHA256withECDSA hashes by itself and must accept the result.
    rawEcdsa.update(MessageDigest.getInstance("SHA-256").digest(DATA));
    assertTrue(verify(Signature.getInstance("SHA256withECDSA", "SunEC"), ec.getPublic(), rawEcdsa.sign()));
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // The software RSA public key is imported as a token key through PKCS11KeySpec, using a
    // read-only session in which the user is logged in.
    PublicKey publicOnToken = KeyFactory.getInstance("RSA", provider_).generatePublic(new PKCS11KeySpec(
        new X509EncodedKeySpec(rsa.getPublic().getEncoded()), provider_.getTokenManager(), null,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION));
    for (String algorithm : new String[] {"SHA256withRSAPSS", "SHA1withRSAPSS", "SHA1withRSAX931"}) {
      Signature signature = Signature.getInstance(algorithm, provider_);
      signature.initSign(rsa.getPrivate());
      signature.update(DATA);
      byte[] value = signature.sign();
      assertTrue(algorithm, verify(signature, rsa.getPublic(), value));
      // For X9.31 the endsWith check short-circuits, so only the PSS signatures are also verified
      // with the token copy of the public key.
      assertTrue(algorithm, algorithm.endsWith("X931") || verify(signature, publicOnToken, value));
    }
  }

  @Test
  public void withoutDelegationTheTokenLackIsReported() throws Exception {
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      MessageDigest.getInstance("MD2", provider_).digest(DATA);
      fail("MD2 without the token and without delegation");
    } catch (IAIKPkcs11Exception ex) {
      // The missing MD2 shows up as an unchecked IAIKPkcs11Exception, not as
      // NoSuchAlgorithmException.
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Software delegation is disabled and the current token does not support"));
    }
    try {
      // Getting the cipher still works; the software key is refused only at init, with an
      // InvalidKeyException.
      Cipher.getInstance("AES/CBC/PKCS5Padding", provider_).init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
      fail("software key without delegation");
    } catch (InvalidKeyException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("software delegation is disabled"));
    }
  }

}
