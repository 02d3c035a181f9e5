/*
 * Checks that message digests from the token provider give the same bytes as software digests from
 * Bouncy Castle and the JDK's SUN provider. The digests are fed byte by byte, by range and in one
 * shot, after a reset, and after another token manager is set on them.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class DigestTest {

  private static final byte[] DATA = "data to be hashed".getBytes();

  private final IAIKPkcs11 provider_ = TestToken.provider();

  @Test
  public void digestsEqualTheSoftwareOnes() throws Exception {
    String[] algorithms = {"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512", "MD2", "RIPEMD128", "RIPEMD160"};
    for (String algorithm : algorithms) {
      MessageDigest digest = MessageDigest.getInstance(algorithm, provider_);
      byte[] expected = MessageDigest.getInstance(algorithm, new BouncyCastleProvider()).digest(DATA);
      // Sending the first byte alone and the rest as a range uses both update overloads, and
      // together they cover DATA exactly, so the result must match the one-shot software digest.
      digest.update(DATA[0]);
      digest.update(DATA, 1, DATA.length - 1);
      assertArrayEquals(algorithm, expected, digest.digest());
      // Three zero bytes are hashed and then dropped by reset; if reset kept them, the next digest
      // would differ from expected.
      digest.update(new byte[3]);
      digest.reset();
      assertArrayEquals(algorithm, expected, digest.digest(DATA));
      // The reported length must match the real output size, for example 32 bytes for SHA-256.
      assertEquals(algorithm, expected.length, digest.getDigestLength());
    }
  }

  @Test
  public void aDigestKeepsTheTokenItIsGivenAndDigestsAgain() throws Exception {
    // The cast to PKCS11Hash is what makes setTokenManager and getTokenManager available.
    PKCS11Hash digest = (PKCS11Hash) MessageDigest.getInstance("SHA-256", provider_);
    TokenManager tokenManager = new IAIKPkcs11(TestToken.sameSlotProperties()).getTokenManager();
    digest.setTokenManager(tokenManager);
    assertSame(tokenManager, digest.getTokenManager());
    MessageDigest jdk = MessageDigest.getInstance("SHA-256", "SUN");
    // Both digest(DATA) calls finish and reset their digests, so the following no-argument calls
    // on the two sides compare hashes of empty input.
    assertArrayEquals(jdk.digest(DATA), digest.digest(DATA));
    // a digest of nothing right after the last one
    assertArrayEquals(jdk.digest(), digest.digest());
  }

}
