/*
 * Checks the two SecureRandom services of the test token's provider: output must vary between
 * draws and not stay all zero after a seed is set, and the NoSetSeed variant must reject a null
 * seed.
 */
package iaik.pkcs.pkcs11.provider.random;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class RandomTest {

  private final IAIKPkcs11 provider_ = TestToken.provider();

  @Test
  public void bytesComeFromTheToken() throws Exception {
    // Both service names get identical checks, with setSeed called first so a supplied seed cannot
    // make the draws repeat.
    for (String algorithm : new String[] {"PKCS11", "PKCS11NoSetSeed"}) {
      SecureRandom random = SecureRandom.getInstance(algorithm, provider_);
      random.setSeed(new byte[] {1, 2, 3});
      byte[] first = new byte[32];
      byte[] second = new byte[32];
      random.nextBytes(first);
      random.nextBytes(second);
      assertFalse(Arrays.equals(first, second));
      // A fresh byte[32] is all zeros, so this catches a nextBytes that left the buffer untouched.
      assertFalse(Arrays.equals(new byte[32], first));
      assertFalse(Arrays.equals(new byte[16], random.generateSeed(16)));
    }
  }

  @Test
  public void noSetSeedRefusesANullSeed() throws Exception {
    try {
      // Only a NullPointerException passes; any other exception fails the test, and a silent
      // return reaches fail.
      SecureRandom.getInstance("PKCS11NoSetSeed", provider_).setSeed(null);
      fail("null seed taken");
    } catch (NullPointerException ex) {
      // expected
    }
  }

}
