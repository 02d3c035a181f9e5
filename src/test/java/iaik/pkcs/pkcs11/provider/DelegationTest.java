package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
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
    IAIKPkcs11.setEnableSoftwareDelegation(true);
  }

  @Test
  public void enginesTheTokenLacksWorkInSoftware() throws Exception {
    byte[] expected = MessageDigest.getInstance("MD2", new BouncyCastleProvider()).digest(DATA);
    assertArrayEquals(expected, MessageDigest.getInstance("MD2", provider_).digest(DATA));
    SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider_);
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, key, iv);
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
  }

  @Test
  public void withoutDelegationTheTokenLackIsReported() throws Exception {
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      MessageDigest.getInstance("MD2", provider_).digest(DATA);
      fail("MD2 without the token and without delegation");
    } catch (IAIKPkcs11Exception ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Software delegation is disabled and the current token does not support"));
    }
    try {
      Cipher.getInstance("AES/CBC/PKCS5Padding", provider_).init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
      fail("software key without delegation");
    } catch (InvalidKeyException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("software delegation is disabled"));
    }
  }

}
