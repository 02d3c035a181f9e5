/*
 * Tests the provider's Cipher engines on the test token against SunJCE. It covers AES in ECB and
 * CBC, starting over when init is called mid-operation, IV generation and parameter retrieval,
 * output sizing and short buffers, refused modes, paddings and keys, RSA with three paddings, a
 * CAST cipher with no software delegate, and automatic conversion of software keys. Comparing with
 * the JDK needs the key bytes, so readableAesKey makes a token AES key that is neither sensitive
 * nor unextractable, and getEncoded returns its value.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.provider.DefaultKeyHandler;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.TokenErrors;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CipherTest {

  /**
   * The text is 48 bytes, exactly three AES blocks, so the NoPadding modes accept it. With
   * PKCS5Padding a full padding block is added, giving 64 bytes of cipher text.
   */
  private static final byte[] DATA = "Forty-eight bytes of plain text for the ciphers.".getBytes();

  private final IAIKPkcs11 provider_ = TestToken.provider();

  /** An AES key on the token whose value can be read, so that the JDK can use it too. */
  private SecretKey readableAesKey() throws Exception {
    AESSecretKey template = new AESSecretKey();
    // A value length of 16 makes an AES-128 key. Sensitive false and extractable true let the
    // value be read.
    template.getValueLen().setLongValue(new Long(16));
    template.getSensitive().setBooleanValue(Boolean.FALSE);
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    KeyGenerator generator = KeyGenerator.getInstance("AES", provider_);
    generator.init(new PKCS11KeyGenerationSpec(provider_.getTokenManager(), template,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION));
    return generator.generateKey();
  }

  @Test
  public void aesMatchesTheJdkInEcbAndCbc() throws Exception {
    SecretKey key = readableAesKey();
    SecretKeySpec jdkKey = new SecretKeySpec(key.getEncoded(), "AES");
    IvParameterSpec iv = new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
    for (String transformation : new String[] {"AES/ECB/NoPadding", "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding"}) {
      Cipher cipher = Cipher.getInstance(transformation, provider_);
      Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
      boolean cbc = transformation.contains("CBC");
      // ECB takes no parameters, so only CBC gets the IV.
      cipher.init(Cipher.ENCRYPT_MODE, key, cbc ? iv : null);
      jdk.init(Cipher.ENCRYPT_MODE, jdkKey, cbc ? iv : null);
      byte[] cipherText = cipher.doFinal(DATA);
      assertArrayEquals(transformation, jdk.doFinal(DATA), cipherText);
      // Decryption on the token with the same IV must give back the original text.
      cipher.init(Cipher.DECRYPT_MODE, key, cbc ? iv : null);
      assertArrayEquals(transformation, DATA, cipher.doFinal(cipherText));
    }
  }

  @Test
  public void aCipherInitializedDuringAnOperationStartsAnew() throws Exception {
    SecretKey key = readableAesKey();
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    // The 20-byte update starts an operation on the token. The second init must drop it, so the
    // final output equals the JDK's for the whole text encrypted from the start.
    cipher.update(DATA, 0, 20);
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), iv);
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
  }

  @Test
  public void cbcMakesAnIvAndWorksAcrossUpdates() throws Exception {
    SecretKey key = KeyGenerator.getInstance("AES", provider_).generateKey();
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    // Without an IV the engine makes a 16-byte one, and getIV returns it for decryption.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] iv = cipher.getIV();
    assertEquals(16, iv.length);
    byte[] first = cipher.update(DATA, 0, 20);
    byte[] last = cipher.doFinal(DATA, 20, DATA.length - 20);
    // update may return null or only whole blocks, so its output is joined with the doFinal
    // output, which is always placed at the end. The total is 64 bytes.
    byte[] cipherText = new byte[(first == null ? 0 : first.length) + last.length];
    if (first != null) {
      System.arraycopy(first, 0, cipherText, 0, first.length);
    }
    System.arraycopy(last, 0, cipherText, cipherText.length - last.length, last.length);
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    assertArrayEquals(DATA, cipher.doFinal(cipherText));
  }

  @Test
  public void cbcParametersCanBeAskedForAgain() throws Exception {
    SecretKey key = KeyGenerator.getInstance("AES", provider_).generateKey();
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // The first getParameters call must not change the IV; the second call still has to match
    // getIV.
    cipher.getParameters();
    assertArrayEquals(cipher.getIV(), cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    byte[] iv = new byte[16];
    // The non-zero byte sets the new IV apart from the zero default, so the parameters must follow
    // the reinit and not return a stored value.
    iv[2] = 2;
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    assertArrayEquals(iv, cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
  }

  @Test
  public void outputBuffersAreSizedAndAShortOneLosesNoData() throws Exception {
    SecretKey key = readableAesKey();
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), iv);
    byte[] expected = jdk.doFinal(DATA);
    // the stream sizes its buffers by getOutputSize
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    assertTrue(cipher.getOutputSize(DATA.length) >= expected.length);
    ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    try (CipherOutputStream stream = new CipherOutputStream(streamed, cipher)) {
      // The text is written in pieces of 16 and 32 bytes, and closing the stream calls doFinal.
      stream.write(DATA, 0, 16);
      stream.write(DATA, 16, DATA.length - 16);
    }
    assertArrayEquals(expected, streamed.toByteArray());
    // a call with a too short buffer can be repeated with a larger one
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] output = new byte[expected.length];
    // An 8-byte buffer is too small for the output of 32 bytes of input. The ShortBufferException
    // must leave the input unconsumed, so the same call with a large enough buffer still gives
    // correct output.
    assertShortBuffer(() -> cipher.update(DATA, 0, 32, new byte[8], 0));
    int length = cipher.update(DATA, 0, 32, output, 0);
    assertShortBuffer(() -> cipher.doFinal(DATA, 32, DATA.length - 32, new byte[8], 0));
    length += cipher.doFinal(DATA, 32, DATA.length - 32, output, length);
    // The bytes written by update and doFinal add up to the 64 bytes from the JDK.
    assertEquals(expected.length, length);
    assertArrayEquals(expected, output);
  }

  private static void assertShortBuffer(TokenErrors.Operation operation) throws Exception {
    try {
      operation.run();
      fail("the output fitted");
    } catch (ShortBufferException ex) {
      // expected
    }
  }

  @Test
  public void unsupportedModesPaddingsAndKeysAreRefused() throws Exception {
    try {
      Cipher.getInstance("AES/ECB/PKCS5Padding", provider_);
      fail("ECB with padding");
    } catch (NoSuchPaddingException ex) {
      // expected: the token has no padded ECB mechanism
    }
    try {
      // An unsupported mode fails at getInstance with NoSuchAlgorithmException, while a padding
      // that no mechanism offers gives NoSuchPaddingException.
      Cipher.getInstance("AES/OFB/NoPadding", provider_);
      fail("OFB mode");
    } catch (NoSuchAlgorithmException ex) {
      // expected
    }
    KeyPair rsa = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    try {
      // Both wrong keys are refused at init: an RSA key for AES, and then an AES key for CAST128.
      Cipher.getInstance("AES/CBC/PKCS5Padding", provider_).init(Cipher.ENCRYPT_MODE, rsa.getPrivate());
      fail("RSA key for AES");
    } catch (InvalidKeyException ex) {
      // expected
    }
    SecretKey aes = KeyGenerator.getInstance("AES", provider_).generateKey();
    try {
      Cipher.getInstance("CAST128/CBC/PKCS5Padding", provider_).init(Cipher.ENCRYPT_MODE, aes);
      fail("AES key for CAST128");
    } catch (InvalidKeyException ex) {
      // expected
    }
  }

  @Test
  public void rsaEncryptsForTheJdkAndDecryptsWhatItEncrypted() throws Exception {
    KeyPair keyPair = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    PublicKey jdkKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
    // The leading zero byte keeps the raw block below a modulus of the same length, and raw[1]
    // keeps it from being all zeros.
    byte[] raw = new byte[128];
    raw[1] = 42;
    for (String transformation : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/NoPadding", "RSA/ECB/OAEPWithSHA1AndMGF1Padding"}) {
      byte[] data = transformation.contains("NoPadding") ? raw : DATA;
      Cipher cipher = Cipher.getInstance(transformation, provider_);
      cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
      // The 8-byte update returns no output, because RSA keeps the input until doFinal encrypts it
      // as one block.
      assertEquals(transformation, 0, cipher.update(data, 0, 8, new byte[cipher.getOutputSize(8)], 0));
      byte[] byToken = cipher.doFinal(data, 8, data.length - 8);
      Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
      jdk.init(Cipher.ENCRYPT_MODE, jdkKey);
      byte[] byJdk = jdk.doFinal(data);
      // PKCS#1 and OAEP use random padding, so the token's and the JDK's cipher texts cannot be
      // compared. Instead, the token's private key must decrypt both.
      cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
      assertArrayEquals(transformation, data, cipher.doFinal(byToken));
      assertArrayEquals(transformation, data, cipher.doFinal(byJdk));
    }
  }

  @Test
  public void castWithASoftwareKeyReachesTheDelegate() throws Exception {
    Cipher cipher = Cipher.getInstance("CAST/CBC/PKCS5Padding", provider_);
    try {
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "CAST"), new IvParameterSpec(new byte[8]));
      fail("the software providers have a CAST cipher");
    } catch (IAIKPkcs11Exception ex) {
      // the JDK and BouncyCastle have no CAST (CAST-64) cipher
      assertEquals("Could not get delegate cipher engine for CAST/CBC/PKCS5Padding", ex.getMessage());
    }
  }

  @Test
  public void softwareKeysBecomeTokenKeysWithAutoConversion() throws Exception {
    SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, key);
    // The global key handler is shared by all providers, so the finally block turns auto
    // conversion off again for the other tests.
    DefaultKeyHandler keyHandler = (DefaultKeyHandler) IAIKPkcs11.getGlobalKeyHandler();
    keyHandler.setAutoConversion(true);
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider_);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
      // With auto conversion on, handleCipherKey turns the software AES key into a token secret
      // key.
      assertTrue(keyHandler.handleCipherKey("AES", Cipher.ENCRYPT_MODE, key) instanceof IAIKPKCS11SecretKey);
    } finally {
      keyHandler.setAutoConversion(false);
    }
  }

}
