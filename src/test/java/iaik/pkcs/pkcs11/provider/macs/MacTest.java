/*
 * Checks HMACs from the token provider against SunJCE for the same key bytes, using both a generic
 * secret imported to the token and a plain SecretKeySpec. It also checks that init restarts a MAC,
 * and that MACs the test token lacks fail there with CKR_MECHANISM_INVALID.
 */
package iaik.pkcs.pkcs11.provider.macs;

import static iaik.pkcs.pkcs11.provider.TokenErrors.assertTokenError;
import static org.junit.Assert.assertArrayEquals;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MacTest {

  private static final byte[] DATA = "data to be authenticated".getBytes();

  private final IAIKPkcs11 provider_ = TestToken.provider();

  /**
   * The first 5 bytes go through update and the rest through doFinal, so both paths are used; the
   * result is the MAC over all of DATA.
   */
  private static byte[] mac(Mac mac, Key key) throws Exception {
    mac.init(key);
    mac.update(DATA, 0, 5);
    return mac.doFinal(new String(DATA).substring(5).getBytes());
  }

  /**
   * Imports the bytes as a generic secret token key with a null template.
   */
  private Key tokenKey(byte[] keyBytes) throws Exception {
    return SecretKeyFactory.getInstance("Generic", provider_).generateSecret(new PKCS11KeySpec(
        new SecretKeySpec(keyBytes, "Generic"), provider_.getTokenManager(), null,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION));
  }

  @Test
  public void hmacsOnTheTokenEqualTheJdks() throws Exception {
    byte[] keyBytes = new byte[64];
    keyBytes[7] = 7;
    Key key = tokenKey(keyBytes);
    for (String algorithm : new String[] {"HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"}) {
      byte[] expected = mac(Mac.getInstance(algorithm, "SunJCE"), new SecretKeySpec(keyBytes, algorithm));
      assertArrayEquals(algorithm, expected, mac(Mac.getInstance(algorithm, provider_), key));
      // A software key spec must also be accepted and give the same MAC as the token key.
      assertArrayEquals(algorithm, expected, mac(Mac.getInstance(algorithm, provider_), new SecretKeySpec(keyBytes, algorithm)));
    }
  }

  @Test
  public void aMacInitializedAgainStartsAnew() throws Exception {
    byte[] keyBytes = new byte[32];
    keyBytes[3] = 3;
    Key key = tokenKey(keyBytes);
    Mac mac = Mac.getInstance("HmacSHA256", provider_);
    mac(mac, key);
    // A first MAC has already run; this extra init, followed by the helper's own init, must leave
    // no state behind, so the result matches a fresh SunJCE MAC.
    mac.init(key);
    byte[] expected = mac(Mac.getInstance("HmacSHA256", "SunJCE"), new SecretKeySpec(keyBytes, "HmacSHA256"));
    assertArrayEquals(expected, mac(mac, key));
  }

  @Test
  public void macsTheTokenLacksReachIt() throws Exception {
    Key generic = KeyGenerator.getInstance("GenericSecret", provider_).generateKey();
    for (String algorithm : new String[] {"HmacMD2", "HmacRIPEMD128", "HmacRIPEMD160"}) {
      assertTokenError("CKR_MECHANISM_INVALID", () -> mac(Mac.getInstance(algorithm, provider_), generic));
    }
    // Each block-cipher MAC is tried with a token key generated for its own cipher.
    String[][] macs = {{"MacAES", "AES"}, {"MacDES", "DES"}, {"MacDESede", "DESede"}};
    for (String[] algorithm : macs) {
      Key key = KeyGenerator.getInstance(algorithm[1], provider_).generateKey();
      assertTokenError("CKR_MECHANISM_INVALID", () -> mac(Mac.getInstance(algorithm[0], provider_), key));
    }
  }

}
