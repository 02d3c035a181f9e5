package iaik.pkcs.pkcs11.provider;

import java.security.Security;
import java.util.Properties;

/**
 * The test token: the SoftHSM token that the build makes, reached through the provider's
 * properties PKCS11_NATIVE_MODULE and USER_PIN, which the build passes as system properties.
 */
public final class TestToken {

  /**
   * The one provider shared by every test class. It is only read and set under the class lock in
   * provider().
   */
  private static IAIKPkcs11 provider_;

  private TestToken() {
  }

  /**
   * The properties of a provider on the test token; without SLOT_ID, the first slot with a
   * token is taken.
   */
  public static Properties properties() {
    Properties properties = new Properties();
    // Properties is a Hashtable, so a system property the build did not pass makes setProperty
    // throw NullPointerException.
    properties.setProperty("PKCS11_NATIVE_MODULE", System.getProperty("PKCS11_NATIVE_MODULE"));
    properties.setProperty("USER_PIN", System.getProperty("USER_PIN"));
    return properties;
  }

  /**
   * The provider on the test token, created and added once.
   */
  public static synchronized IAIKPkcs11 provider() {
    if (provider_ == null) {
      provider_ = new IAIKPkcs11(properties());
      // This runs only on the first call, so the provider is registered once however many tests
      // ask for it.
      Security.addProvider(provider_);
    }
    return provider_;
  }

  /**
   * The properties of a further provider on the same slot as {@link #provider()}.
   */
  public static Properties sameSlotProperties() {
    Properties properties = properties();
    // Pinning SLOT_ID to the first provider's slot makes the second provider open the same token.
    properties.setProperty("SLOT_ID", String.valueOf(provider().getTokenManager().getSlot().getSlotID()));
    return properties;
  }

}
