/*
 * Tests building the provider on the test token. It covers registration and self-description,
 * instance naming, choosing a slot by ID or by a bracketed index, the mechanism check that limits
 * the registered services, setters that act on one instance only, slot release by a finalized
 * token manager, and errors for bad settings or a wrong PIN. Many tests make extra instances on
 * the same slot through TestToken.sameSlotProperties. assertRefused checks that a refused
 * configuration does not use up an instance number.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.Slot;

import java.security.Security;
import java.util.Properties;

import org.junit.Test;

public class ProviderTest {

  @Test
  public void startsOnTheTokenAndDescribesItself() {
    IAIKPkcs11 provider = TestToken.provider();
    // TestToken adds the provider to Security only once, so looking it up by name returns the very
    // same object.
    assertSame(provider, Security.getProvider(provider.getName()));
    assertTrue(provider.getInfo(), provider.getInfo().contains("SoftHSM slot"));
    // The description includes the native module path that the build passes as a system property.
    assertTrue(provider.getInfo(), provider.getInfo().contains(System.getProperty("PKCS11_NATIVE_MODULE")));
    assertTrue(provider.toString(), provider.toString().startsWith(provider.getName() + ", version: 1.24, info: "));
    assertNotNull(Security.getProvider(provider.getName()).getService("Cipher", "AES"));
    assertNotNull(Security.getProvider(provider.getName()).getService("KeyStore", "PKCS11KeyStore"));
  }

  @Test
  public void eachInstanceGetsTheNextName() {
    TestToken.provider();
    IAIKPkcs11 second = new IAIKPkcs11(TestToken.sameSlotProperties());
    int count = IAIKPkcs11.getProviderInstanceCount();
    // A new instance is named with the base name, a colon and the instance count after its
    // creation. If the second provider is the third instance made, its name ends in ":3".
    assertEquals(IAIKPkcs11.PROVIDER_BASE_NAME + ":" + count, second.getName());
    assertSame(second, IAIKPkcs11.getProviderInstance(count));
    assertEquals(count, IAIKPkcs11.getProviderInstanceNumber(second.getName()));
  }

  @Test
  public void slotIsChosenByIdOrByIndex() throws Exception {
    long slotId = TestToken.provider().getTokenManager().getSlot().getSlotID();
    Slot[] slots = TestToken.provider().getTokenManager().getModule().getSlotList(false);
    int index = 0;
    // Finds the test slot's position in the list from getSlotList(false). The loop expects the
    // slot to be in that list.
    while (slots[index].getSlotID() != slotId) {
      index++;
    }
    assertEquals(slotId, new IAIKPkcs11(TestToken.sameSlotProperties()).getTokenManager().getSlot().getSlotID());
    Properties properties = TestToken.properties();
    // A value in brackets selects by position in the slot list instead of by ID. Both ways must
    // lead to the same slot.
    properties.setProperty("SLOT_ID", "[" + index + "]");
    assertEquals(slotId, new IAIKPkcs11(properties).getTokenManager().getSlot().getSlotID());
    // An index equal to slots.length is one past the end of the list.
    assertRefused(slotProperties("[" + slots.length + "]"), "The specified slot index is invalid.");
    assertRefused(slotProperties("424242"), "Slot with the configured ID 424242 not found.");
  }

  @Test
  public void mechanismCheckRegistersOnlyWhatTheTokenSupports() {
    Properties properties = TestToken.sameSlotProperties();
    // With this property set, services are registered only for mechanisms the token reports. On
    // this token AES and SHA-256 remain, while CAST128, MD2 and KEA are absent.
    properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
    IAIKPkcs11 checked = new IAIKPkcs11(properties);
    assertNotNull(checked.getService("Cipher", "AES"));
    assertNotNull(checked.getService("MessageDigest", "SHA-256"));
    assertNull(checked.getService("Cipher", "CAST128"));
    assertNull(checked.getService("MessageDigest", "MD2"));
    assertNull(checked.getService("KeyPairGenerator", "KEA"));
  }

  @Test
  public void aSetterChangesItsOwnProviderOnly() {
    // default instance properties as read from the class path
    Properties defaults = IAIKPkcs11.defaultInstanceProperties_;
    // new Properties(defaults) layers the test slot's settings over the class-path defaults, so
    // the no-argument constructor uses the test token. The finally block puts the original object
    // back for other tests.
    IAIKPkcs11.defaultInstanceProperties_ = new Properties(defaults);
    IAIKPkcs11.defaultInstanceProperties_.putAll(TestToken.sameSlotProperties());
    try {
      new IAIKPkcs11().setCheckMechanismSupported(true);
      // A new instance reads the flag from the defaults again, so the setter on the earlier
      // instance has not changed them.
      assertFalse(new IAIKPkcs11().isCheckMechanismSupported());
    } finally {
      IAIKPkcs11.defaultInstanceProperties_ = defaults;
    }
  }

  @Test
  public void aFinalizedTokenManagerFreesItsSlot() throws Throwable {
    TokenManager tokenManager = new IAIKPkcs11(TestToken.sameSlotProperties()).getTokenManager();
    long slotId = tokenManager.getSlot().getSlotID();
    // finalize is called directly here. A provider made afterwards without SLOT_ID must still get
    // the same slot.
    tokenManager.finalize();
    assertEquals(slotId, new IAIKPkcs11(TestToken.properties()).getTokenManager().getSlot().getSlotID());
  }

  @Test
  public void missingNativeModuleIsReported() {
    // Empty properties lack the native module, which is checked before any token is touched.
    assertRefused(new Properties(), "Required PKCS11_NATIVE_MODULE property has not been configured");
  }

  @Test
  public void wrongPinIsAnAuthenticationError() throws Exception {
    TokenManager tokenManager = TestToken.provider().getTokenManager();
    // The user is logged out first, so the wrong PIN is actually tried. Whatever the outcome, the
    // finally block calls loginUser again with null arguments, because the token manager is shared
    // with other tests.
    tokenManager.logout(null);
    try {
      tokenManager.loginUser(null, "wrong".toCharArray());
      fail("logged in with a wrong PIN");
    } catch (IAIKPkcs11AuthenticationException ex) {
      // expected
    } finally {
      tokenManager.loginUser(null, null);
    }
  }

  private static Properties slotProperties(String slotId) {
    Properties properties = TestToken.properties();
    properties.setProperty("SLOT_ID", slotId);
    return properties;
  }

  private static void assertRefused(Properties properties, String message) {
    // The count is taken before the failed construction and compared after it, so a refused
    // configuration must not take an instance number.
    int count = IAIKPkcs11.getProviderInstanceCount();
    try {
      new IAIKPkcs11(properties);
      fail("provider started with " + properties);
    } catch (IAIKPkcs11Exception ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
    }
    assertEquals(count, IAIKPkcs11.getProviderInstanceCount());
  }

}
