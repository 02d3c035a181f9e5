package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Checks that an operation reached the token and failed only with the token's own error.
 */
public final class TokenErrors {

  public interface Operation {
    void run() throws Exception;
  }

  private TokenErrors() {
  }

  /**
   * Runs the operation and expects it to fail with the given CKR code name of the token.
   */
  public static void assertTokenError(String ckr, Operation operation) throws Exception {
    try {
      operation.run();
      // fail throws an AssertionError, which is not an Exception, so the catch below cannot
      // swallow it.
      fail("no token error " + ckr);
    } catch (Exception ex) {
      // valueOf turns a null message into "null", so contains never throws.
      String message = String.valueOf(ex.getMessage());
      assertTrue(ex.toString(), message.contains("PKCS11Exception: " + ckr));
    }
  }

}
