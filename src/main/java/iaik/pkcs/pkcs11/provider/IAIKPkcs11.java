package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * This class is a JCA Security Provider implementation that uses a PKCS#11
 * library.<br>
 * The implemented provider functionality is loaded from a property file.
 * The file is named by the property <code>ALGORITHM_PROPERTIES</code>; by default it is
 * iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties. If that resource cannot be found,
 * iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties is used.<br>
 * There are two ways to customize the provider:
 * <ol>
 * <li><b>Through the configuration files</b>:
 * <p>The default instance configuration is read from
 * iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties, overridden by the entries of
 * iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties if that resource exists.
 * A separate configuration file for the n-th provider instance can be named in the global
 * property <code>providerInstance.n</code>.</p>
 * </li>
 * <li><b>Through a configuration object</b>:
 * <p>You can pass a java.util.Properties object to the provider's constructor. This properties
 * need only to contain the entries you want to override.</p>
 * </li>
 * </ol>
 * <p>
 * There are global configuration options in iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties:
 * <dl>
 * <dt><code>globalDelegateProvider</code>
 * <dd>The class name of the global delegate provider.
 * <dt><code>globalKeyHandler</code>
 * <dd>The class name of the global key handler.
 * <dt><code>enableSoftwareDelegation</code>
 * <dd>Enable software delegation.
 * </dl>
 * </p>
 * <p>
 * The maximum size of the session pool is given by the property
 * <code>SESSION_POOL_MAX_SIZE</code>. If it is not set, 100 is used; values below 1 are
 * treated as 1.
 * </p>
 *
 * @version 1.24
 */
public class IAIKPkcs11
    extends Provider {

  /**
   * Debug switch.
   */
  private static final boolean DEBUG = false;

  /**
   * Base name of this provider.
   */
  public final static String PROVIDER_BASE_NAME = "IAIK PKCS#11";

  /**
   * Version of the PKCS#11 JCE provider.
   */
  public final static double PROVIDER_VERSION = 1.24;

  /**
   * Base information of the provider.
   */
  public final static String PROVIDER_INFO_BASE =
      "IAIK JCE Provider for PKCS#11 operating with ";

  /**
   * Print stream to which debug messages are printed out.
   */
  public static PrintStream debugStream_ = System.out;

  /**
   * Stream to print out error messages.
   */
  public static PrintStream errorStream_ = System.err;

  /**
   * All properties read from the general configuration file (iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties).
   */
  protected static Properties globalProperties_;

  /**
   * The default instance properties as read from the config files.
   */
  protected static Properties defaultInstanceProperties_;

  /**
   * Counter for provider instances.
   */
  protected static int instanceCounter_;

  /**
   * List of all instantiated providers.
   */
  protected static List providerInstances_ = new LinkedList();

  /**
   * The global delegate provider.
   */
  protected static volatile DelegateProvider globalDelegateProvider_;

  /**
   * The global key handler.
   */
  protected static volatile KeyHandler keyHandler_;

  /**
   * Default properties of this instance of the provider.
   */
  protected Properties defaultProperties_;

  /**
   * The configuration properties of this provider instance.
   */
  protected Properties properties_;

  /**
   * The parameters to use for initializing the PKCS#11 module.
   */
  protected String initializationParameters_;

  /**
   * The token manager used to access the token slot.
   */
  protected TokenManager tokenManager_;

  /**
   * The login manager.
   */
  protected LoginManager loginManager_;

  /**
   * The version of this provider.
   */
  protected double version_;

  /**
   * The description of this provider.
   */
  protected String info_;

  /**
   * The cache used to store the PKCS#11 engine objects, keyed by engine class name.
   */
  protected Hashtable engineObjectsCache_;

  /**
   * The delegate provider of this provider instance.
   */
  protected volatile DelegateProvider delegateProvider_;

  /**
   * The user PIN to login to the user keystore.
   */
  protected char[] userPIN_;



/**
 * Creates a new IAIKPkcs11 provider configured with the default instance properties.
 *
 * @exception IAIKPkcs11Exception
 *              Any problem to initialize the provider.
 */
public IAIKPkcs11 () throws IAIKPkcs11Exception {
  super(PROVIDER_BASE_NAME + ":" + (instanceCounter_ + 1), PROVIDER_VERSION, PROVIDER_INFO_BASE);
  synchronized (IAIKPkcs11.class) {
    // Must run before the counter is incremented: getDefaultInstanceProperties looks up
    // providerInstance.n with n = counter + 1, so with two instances registered this instance
    // reads providerInstance.3, which matches the ":3" suffix passed to super.
    properties_ = new Properties(getDefaultInstanceProperties());
    providerInstances_.add(this);
    instanceCounter_++;
    try{
      initialize();
    }
    catch (IAIKPkcs11Exception ex) {
      // Undoing both the list entry and the counter keeps list size and counter in step, so the
      // next constructor reuses the same instance number and name suffix.
      providerInstances_.remove(this);
      instanceCounter_--;
      throw ex;
    }
    catch (RuntimeException ex) {
      providerInstances_.remove(this);
      instanceCounter_--;
      throw ex;
    }
  }

}



/**
 * Creates a new IAIKPkcs11 provider configured by the given properties.
 *
 * @param   properties the properties that define this provider instance.
 *                     Any property not set explicitly gets the value of the default
 *                     instance properties.
 *
 * @exception IAIKPkcs11Exception
 *              Any problem to initialize the provider.
 */
public IAIKPkcs11 (Properties properties) throws IAIKPkcs11Exception {
  super(PROVIDER_BASE_NAME + ":" + (instanceCounter_ + 1), PROVIDER_VERSION, PROVIDER_INFO_BASE);
  synchronized (IAIKPkcs11.class) {
    properties_ = new Properties(getDefaultInstanceProperties());
    // putAll copies only the entries held directly in the argument's table; defaults chained
    // inside the argument are not copied. Keys left unset here fall through to the default
    // instance properties.
    properties_.putAll(properties);
    providerInstances_.add(this);
    instanceCounter_++;
    try{
      initialize();
    }
    catch (IAIKPkcs11Exception ex) {
      providerInstances_.remove(this);
      instanceCounter_--;
      throw ex;
    }
    catch (RuntimeException ex) {
      providerInstances_.remove(this);
      instanceCounter_--;
      throw ex;
    }
  }
}



/**
 * Add entries to this provider based on information in a properties file.
 * By default the file iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties is read in
 * and the entries of this file are registered by this provider.
 * If mechanism checking is enabled and the token is not removable, engine entries
 * whose engine class is not supported by the token are skipped.
 */
protected synchronized void addAlgorithms () {
  try {
    String algorithmProperties = properties_.getProperty(
        "ALGORITHM_PROPERTIES", "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties");
    URL url = IAIKPkcs11.class.getClassLoader().getResource(algorithmProperties);
    InputStream providerProperties;
    if (url != null) {
      providerProperties = url.openStream();
    }
    else {
      providerProperties = IAIKPkcs11.class.getClassLoader().getResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties").openStream();
    }
    // Filtering here applies only to non-removable tokens; removable tokens get every entry
    // registered. When checking is enabled, getProperty still filters engine entries at lookup
    // time for both kinds.
    if (isCheckMechanismSupported() && !tokenManager_.isRemovable()) {
      Properties properties = new Properties();
      properties.load(providerProperties);
      Enumeration enumeration = properties.propertyNames();
      while (enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        String value = properties.getProperty(key);
        // Only engine-class keys are tested; alias and attribute entries are always registered. An
        // engine class that cannot be loaded makes isSupported throw IAIKPkcs11Exception and
        // aborts registration.
        if (isEngineClassKey(key) && !isSupported(value)) {
          continue;
        }
        put(key, value);
      }
    }
    else {
      // Without checking, every entry from the file is registered unchanged.
      load(providerProperties);
    }
    providerProperties.close();
  } catch (IOException ex) {
    throw new IAIKPkcs11Exception(ex.toString());
  }
}



/**
 * Checks permission to change a property.
 *
 * @param permissionName The class name or alias to the permission.
 */
protected static void checkAccessPermission (String permissionName) {
  SecurityManager sec = System.getSecurityManager();
  if (sec != null) {
    sec.checkSecurityAccess(permissionName);
  }
}



/**
 * Gets a value indicating whether some other object is "equal to" this one.
 * This is only the case for the object itself.
 */
public synchronized boolean equals(Object obj) {
  // Provider inherits content-based equals from Hashtable. Identity equality keeps two instances
  // with identical entries distinct, so providerInstances_.remove(this) removes exactly this
  // instance.
  return this == obj;
}



/**
 * Gets the default configuration for the next provider instance. If the global property
 * <code>providerInstance.n</code> names a properties resource for that instance, it is loaded
 * on top of the default instance properties; otherwise the default instance properties are returned.
 *
 * @return The default configuration of the next provider instance.
 */
protected static Properties getDefaultInstanceProperties () {
  StringBuffer propertyKey;
  Properties newProperties;
  // globalProperties_ is null only when the global configuration failed to load in the static
  // initializer.
  if (globalProperties_ != null) {
    //install the pkcs11 module properties which are configured.
    propertyKey = new StringBuffer("providerInstance.".length() + 2);
    propertyKey.append("providerInstance.");
    // This is the number the next instance will get. For example, with two instances the key is
    // providerInstance.3.
    int instanceNumber = instanceCounter_ + 1;
    propertyKey.append(instanceNumber);
    String propertyFileName = globalProperties_.getProperty(propertyKey.toString());
    if (propertyFileName != null) {
      try {
        URL url = IAIKPkcs11.class.getClassLoader().getResource(
                propertyFileName);
        if (url != null) {
          InputStream stream = url.openStream();
          // The loaded file layers on the default instance properties, so it needs to list only
          // the keys it changes.
          newProperties = new Properties(defaultInstanceProperties_);
          newProperties.load(stream);
          stream.close();
        }
        else {
          errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
          errorStream_.print(propertyFileName);
          errorStream_.println("\". Using defaults.");
          // The shared defaults object itself is returned. Callers wrap it as defaults of a new
          // Properties and do not write to it.
          newProperties = defaultInstanceProperties_;
        }
      }
      catch (IOException ex) {
        ex.printStackTrace(errorStream_);
        errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
        errorStream_.print(propertyFileName);
        errorStream_.println("\". Using defaults.");
        newProperties = defaultInstanceProperties_;
      }
    }
    else {
      newProperties = defaultInstanceProperties_;
    }
  }
  else {
    newProperties = defaultInstanceProperties_;
  }
  return newProperties;
}



/** Get the delegate provider of this provider instance.
  @return The delegate provider used for this provider instance.
  */
public DelegateProvider getDelegateProvider () {
  // Double-checked lazy loading depends on delegateProvider_ being volatile. Setting it to null
  // makes the next call load the configured class again.
  if (delegateProvider_ == null) {
    synchronized (this) {
      if (delegateProvider_ == null) {
        String delegateClassName = properties_.getProperty("DELEGATE_PROVIDER");
        // The instance property takes precedence over the global DELEGATE_PROVIDER entry.
        if (delegateClassName == null) {
          delegateClassName = globalProperties_.getProperty("DELEGATE_PROVIDER", "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider");
        }
        try {
          delegateProvider_ = (DelegateProvider)Class.forName(delegateClassName).newInstance();
        }
        catch (Exception ex) {
          ex.printStackTrace(errorStream_);
          delegateProvider_ = new DefaultDelegateProvider();
        }
      }
    }
  }
  return delegateProvider_;
}



/** Get the global delegate provider used for all provider instances.
  @return The global delegate provider.
  */
public static DelegateProvider getGlobalDelegateProvider () {
  if (globalDelegateProvider_ == null) {
    synchronized (IAIKPkcs11.class) {
      if (globalDelegateProvider_ == null) {
        String delegateClassName = globalProperties_.getProperty("globalDelegateProvider", "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider");
        try {
          globalDelegateProvider_ = (DelegateProvider)Class.forName(delegateClassName).newInstance();
        }
        catch (Exception ex) {
          ex.printStackTrace(errorStream_);
          globalDelegateProvider_ = new DefaultDelegateProvider();
        }
      }
    }
  }
  return globalDelegateProvider_;
}



/** Get the global key handler used for all provider instances.
  @return The key handler used.
  */
public static KeyHandler getGlobalKeyHandler () {
  if (keyHandler_ == null) {
    synchronized (IAIKPkcs11.class) {
      if (keyHandler_ == null) {
        String keyHandlerClassName = globalProperties_.getProperty("globalKeyHandler", "iaik.pkcs.pkcs11.provider.DefaultKeyHandler");
        try {
          keyHandler_ = (KeyHandler)Class.forName(keyHandlerClassName).newInstance();
        }
        catch (Exception ex) {
          ex.printStackTrace(errorStream_);
          keyHandler_ = new DefaultKeyHandler();
        }
      }
    }
  }
  return keyHandler_;
}



/**
 * Gets the global configuration used for all provider instances.
 *
 * @return The global configuration used.
 */
public static Properties getGlobalProperties () {
  return globalProperties_;
}



/**
 * Some short description.
 *
 * @return The provider's description.
 */
public String getInfo () {
  return info_;
}



/**
 * Gets the name of the provider to delegate to for KeyStore engines.
 *
 * @return The name of the provider to delegate to for KeyStore engines.
 */
public String getKeystoreSupportProvider () {
  // There is no default; the result is null when unset.
  return properties_.getProperty("KEY_STORE_SUPPORT_PROVIDER");
}



/**
 * Gets the login manager used by the provider.
 *
 * @return The login manager used by the provider.
 */
public LoginManager getLoginManager () {
  if (loginManager_ == null) {
    synchronized (this) {
      if (loginManager_ == null) {
        String loginManagerClassName = properties_.getProperty("LOGIN_MANAGER",
            "iaik.pkcs.pkcs11.provider.DefaultLoginManager");
        try {
          loginManager_ = (LoginManager)Class.forName(loginManagerClassName).newInstance();
        }
        catch (Exception ex) {
          ex.printStackTrace(errorStream_);
          loginManager_ = new DefaultLoginManager();
        }
      }
    }
  }
  return loginManager_;
}



/**
 * Gets the PKCS#11 module as configured by the default instance properties.
 *
 * @exception IAIKPkcs11Exception on any error.
 * @return The PKCS#11 module.
 */
public static Module getModule ()
  throws IAIKPkcs11Exception {
  // Null means the default instance properties are used unchanged.
  return getModule(null);
}



/**
 * Gets the PKCS#11 module as configured by the default instance properties, overridden
 * by the given properties.
 *
 * @param properties the properties that override the default instance properties, may be <code>null</code>.
 *
 * @exception IAIKPkcs11Exception on any error.
 * @return The PKCS#11 module.
 */
public static Module getModule (Properties properties)
  throws IAIKPkcs11Exception {
  Properties newProperties;
  // Uses the configuration of the next instance number, so a providerInstance.n file for that
  // number applies here too.
  newProperties = new Properties(getDefaultInstanceProperties());
  if (properties != null) {
    newProperties.putAll(properties);
  }
  try {
    return TokenManager.getModule(newProperties);
  }
  catch (IOException ex) {
    throw new IAIKPkcs11Exception(ex.toString());
  }
  catch (TokenException ex) {
    throw new IAIKPkcs11Exception(ex.toString());
  }
}



/**
 * Gets the string describing how to handle an already initialized PKCS#11 module.
 *
 * @return How to handle an already initialized PKCS#11 module.
 */
public String getModuleAlreadyInitialized () {
  // "ignore" applies when the property is unset.
  return properties_.getProperty("MODULE_ALREADY_INITIALIZED", "ignore");

}



/**
 * Gets the parameters to use for the PKCS#11 library's initialization.
 * These parameters are defined in the property <code>MODULE_INITIALIZATION_PARAMETERS</code>
 * of the provider's configuration.
 *
 * @return The parameters to use for the PKCS#11 library's initialization.
 */
public String getModuleInitializationParameters () {
  // A null result is not cached, so the property is read again on every call until a value exists.
  // The setter stores into this field only, not into properties_.
  if (initializationParameters_ == null) {
    synchronized (this) {
      if (initializationParameters_ == null) {
        initializationParameters_ = properties_.getProperty(
                "MODULE_INITIALIZATION_PARAMETERS", null);
      }
    }
  }
  return initializationParameters_;
}



/**
 * Gets the configuration properties of this provider instance.
 *
 * @return The properties of this provider instance.
 */
public Properties getProperties () {
  return properties_;
}



/**
 * Gets the value of a property of this provider.
 * If mechanism checking is enabled and the key names an engine class, the value is only
 * returned if the token supports that engine class; otherwise <code>null</code> is returned.
 *
 * @param key The property name.
 * @return The property for the key param.
 * @see #isCheckMechanismSupported
 */
public synchronized String getProperty (String key) {
  String value = super.getProperty(key);
  if (value != null) {
    // Engine classes the token does not support are hidden here, so the JCA finds no entry and
    // moves on to other providers. The two-argument getProperty does not apply this filter.
    if (isCheckMechanismSupported() && isEngineClassKey(key) && !isSupported(value)) {
      value = null;
    }
  }
  return value;
}



/**
 * Gets the value of a property of this provider.
 *
 * @param key The property name.
 * @param defValue The value returned if the property cannot be found.
 * @return The property for the key param.
 */
public synchronized String getProperty (String key, String defValue) {
  return super.getProperty(key, defValue);
}



/**
 * Gets one of the provider instances.
 *
 * @param index The one-based index of the instance.
 * @return The provider instance, or <code>null</code> if the index is out of range.
 */
public synchronized static IAIKPkcs11 getProviderInstance (int index) {
  IAIKPkcs11 instance = null;
  int size = providerInstances_.size();
  // The index is one-based: 1 returns the first instance, and 0, negative values or values above
  // the size give null.
  if ((size > 0) && (index > 0) && (index <= size)) {
    instance = (IAIKPkcs11)providerInstances_.get(index - 1);
  }
  return instance;
}



/**
 * Gets the number of provider instances.
 *
 * @return The number of provider instances.
 */
public synchronized static int getProviderInstanceCount () {
  return providerInstances_.size();
}



/**
 * Gets the instance number of providerName.
 *
 * @return the instance number, or -1 if providerName does not represent a IAIKPkcs11 provider.
 */
public synchronized static int getProviderInstanceNumber (String providerName) {
  String instanceNumber;
  // Accepts both "IAIK PKCS#11:3" and a bare "3". Anything that does not parse as an int yields
  // -1.
  if (providerName.startsWith(PROVIDER_BASE_NAME + ":")) {
    instanceNumber = providerName.substring(PROVIDER_BASE_NAME.length() + 1);
  }
  else {
    instanceNumber = providerName;
  }
  int number;
  try {
    number = Integer.parseInt(instanceNumber);
  }
  catch (NumberFormatException ex) {
    number = -1;
  }
  return number;
}



/**
 * Gets the maximum size of the session pool from the property <code>SESSION_POOL_MAX_SIZE</code>.
 * If the property is not set, 100 is used. The result is at least 1.
 *
 * @return The maximum size of the session pool
 */
public synchronized int getSessionPoolMaxSize () {
  // A non-numeric value throws NumberFormatException. Unset gives 100, and "0" or "-3" gives 1.
  return Math.max(Integer.parseInt(properties_.getProperty(
      "SESSION_POOL_MAX_SIZE", "100")), 1);
}



/**
 * Gets the token manager managing this provider internally.
 * The module, slot and token are easily obtained from the token manager.
 *
 * @return The token manager of this provider.
 */
public TokenManager getTokenManager () {
  return tokenManager_;
}



/**
 * Gets the user PIN used for any login to the user session. The default is taken from the provider's
 * property <code>USER_PIN</code>.
 * You can change the user PIN with setUserPIN(char[]).
 *
 * @return The user PIN, or <code>null</code> if none is set.
 */
public char[] getUserPIN () {
  // The array returned is the field itself, so changes made by the caller change the stored PIN.
  // After setUserPIN(null), the next call reads USER_PIN again.
  if (userPIN_ == null) {
    synchronized (this) {
      if (userPIN_ == null) {
        String pinString = properties_.getProperty("USER_PIN", null);
        if (pinString != null) {
          userPIN_ = pinString.toCharArray();
        }
      }
    }
  }
  return userPIN_;
}



/**
 * Gets the version of this provider.
 *
 * @return The version of this provider.
 */
public double getVersion () {
  return version_;
}



/**
 * Generates a hash code value for the provider. The resulting
 * hash code depends on the identity of this object.
 */
public synchronized int hashCode() {
  return System.identityHashCode(this);
}



/**
 * Initializes the provider: clears the session pool of a previous token manager, creates a new
 * token manager, registers the algorithms and sets version and info.
 *
 * @exception IAIKPkcs11Exception General problem occured.
 */
public synchronized void initialize ()
  throws IAIKPkcs11Exception {
  // The old token manager's session pool is cleared before it is replaced, because its reference
  // is lost once a new one is assigned.
  if (tokenManager_ != null) {
    tokenManager_.clearSessionPool(false);
  }
  try {
    tokenManager_ = new TokenManager(this);
  } catch (IOException ex) {
    throw new IAIKPkcs11Exception(ex.toString());
  } catch (TokenException ex) {
    throw new IAIKPkcs11Exception(ex.toString());
  }
  // A new cache is needed before addAlgorithms, because isSupported reads it and a null cache
  // would throw. Engines are cached by class name, but each is asked again against the current
  // token manager.
  engineObjectsCache_ = new Hashtable();
  addAlgorithms();
  // initialize version
  setVersion();
  // setInfo reads module and slot descriptions through tokenManager_, so it must follow its
  // creation.
  setInfo();
}



/**
 * Registers a provider at the given position. While it is inserted, the provider temporarily
 * offers only a null cipher which is requested once; afterwards its original entries are restored.
 *
 * @param provider The provider to register.
 * @param position The position at which to insert the provider.
 */
public static void insertProviderAtForJDK14 (Provider provider, int position) {
  if (provider == null) {
    throw new NullPointerException("Argument \"provider\" must not be null.");
  }

  // Snapshot of all current entries. The provider is then emptied and inserted with only the null
  // cipher, and its entries are put back after one lookup.
  Hashtable prevProperties = new Hashtable(provider.size());
  prevProperties.putAll(provider);
  provider.clear();
  provider.put("cipher.null", "iaik.pkcs.pkcs11.provider.NullCipher");
  Security.insertProviderAt(provider, position);
  try {
    // Any failure of this lookup is ignored, so the provider stays inserted either way. If a
    // provider with the same name is already installed, Security.insertProviderAt does not add
    // this one and the lookup goes to the installed instance.
    Cipher.getInstance("null", provider.getName());
  }
  catch (Exception ex) {
    //ignored
  }
  // Removal comes before the restore, so a cipher.null entry in the original entries survives.
  provider.remove("cipher.null");
  //restore properties
  provider.putAll(prevProperties);
}



/**
 * Returns whether it is checked that the token supports the engine classes of this provider.
 *
 * @return <code>true</code> if support of the token is checked. Default is <code>false</code>.
 */
public boolean isCheckMechanismSupported () {
  // Boolean.valueOf treats only "true", ignoring case, as true. Any other value, such as "yes", is
  // false.
  return Boolean.valueOf(properties_.getProperty("CHECK_MECHANISM_SUPPORTED", "false")).booleanValue();
}



/**
 * Gets whether software delegation is enabled.
 *
 * @return Whether software delegation is enabled. Default is <code>true</code>.
 */
public static boolean isEnableSoftwareDelegation () {
  return Boolean.valueOf(globalProperties_.getProperty("enableSoftwareDelegation", "true")).booleanValue();
}



/**
 * Returns <code>true</code>, if the key names an engine class entry, e.g. starts with
 * "signature." or "cipher." (case-insensitive).
 *
 * @param key The property key.
 * @return Whether the key names an engine class entry.
 */
protected boolean isEngineClassKey (String key) {
  boolean result;
  if (key != null) {
    // Lower-casing lets keys such as "Cipher.AES" or "KeyStore.PKCS11" match.
    key = key.toLowerCase();
    result = key.startsWith("signature.")
        || key.startsWith("cipher.")
        || key.startsWith("keygenerator.")
        || key.startsWith("keypairgenerator.")
        || key.startsWith("messagedigest.")
        || key.startsWith("mac.")
        || key.startsWith("keyagreement.")
        || key.startsWith("keystore.")
        || key.startsWith("keyfactory.")
        || key.startsWith("secretkeyfactory.")
        || key.startsWith("securerandom.");
  }
  else {
    result = false;
  }
  return result;
}



/**
 * Gets whether the provider given as the argument is an instance of the PKCS#11 provider.
 *
 * @return Whether the provider given is a PKCS#11 provider.
 */
public static boolean isIAIKPkcs11Provider (Provider provider) {
  // Also true for subclasses.
  return provider instanceof iaik.pkcs.pkcs11.provider.IAIKPkcs11;
}



/**
 * Returns whether a session used for reading (or writing) the keystore
 * should be opened on demand or not.
 *
 * @return <code>true</code> if the keystore session should be opened on demand.
 * Default is <code>false</code>.
 */
public boolean isLoginKeystoreOnDemand () {
  return Boolean.valueOf(properties_.getProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false")).booleanValue();
}



/**
 * Gets, whether the PKCS#11 library must be initialized multi-thread safe.
 *
 * @return true, whether the PKCS#11 library must be initialized in multi-thread safe mode. Default is true.
 */
public boolean isMultiThreadInit () {
  return Boolean.valueOf(properties_.getProperty("MULTI_THREAD_INIT", "true")).booleanValue();
}



/**
 * Checks, whether the token supports the engine class.
 * Engine instances are cached. If the class cannot be instantiated, an IAIKPkcs11Exception is thrown.
 *
 * @param engineClassName The name of the engine class to check.
 * @return Whether the token slot supports that engine class.
 */
synchronized private boolean isSupported (String engineClassName) {
  PKCS11EngineClass engineClass = (PKCS11EngineClass)engineObjectsCache_.get(engineClassName);
  if (engineClass == null) {
    try {
      // A class that does not implement PKCS11EngineClass fails the cast with ClassCastException,
      // which is not wrapped. A successfully created engine is cached even when it reports no
      // support.
      Class clazz = Class.forName(engineClassName);
      engineClass = (PKCS11EngineClass)clazz.newInstance();
      engineObjectsCache_.put(engineClassName, engineClass);
    } catch (ClassNotFoundException ex) {
      throw new IAIKPkcs11Exception("Error instantiating engine class: " + ex.toString());
    } catch (IllegalAccessException ex) {
      throw new IAIKPkcs11Exception("Error instantiating engine class: " + ex.toString());
    } catch (InstantiationException ex) {
      throw new IAIKPkcs11Exception("Error instantiating engine class: " + ex.toString());
    }
  }
  return engineClass.isSupportedBy(tokenManager_);
}



/**
 * Sets whether it is checked that the token supports the engine classes of this provider.
 *
 * @param checkMechanismSupported Whether support of the token is checked.
 */
public void setCheckMechanismSupported (boolean checkMechanismSupported) {
  // Takes effect at once in getProperty. The filtering in addAlgorithms changes only on the next
  // initialize.
  properties_.setProperty("CHECK_MECHANISM_SUPPORTED", String.valueOf(checkMechanismSupported));
}



/** Set the delegate provider of this provider instance.
    @param delegateProvider The delegate provider to use for this provider instance.
  */
public void setDelegateProvider (DelegateProvider delegateProvider) {
  // Passing null makes getDelegateProvider load the configured class again.
  delegateProvider_ = delegateProvider;
}



/**
 * Sets whether software delegation is enabled.
 *
 * @param enableSoftwareDelegation Whether software delegation is enabled.
 */
public static void setEnableSoftwareDelegation (boolean enableSoftwareDelegation) {
  // Writes into the global properties, so the setting changes for all instances.
  globalProperties_.setProperty("enableSoftwareDelegation", String.valueOf(enableSoftwareDelegation));
}



/** Sets the global delegate provider for all provider instances.
    @param delegateProvider The global delegate provider reference to use.
  */
public static void setGlobalDelegateProvider (DelegateProvider delegateProvider) {
  // Passing null makes getGlobalDelegateProvider load the configured class again.
  globalDelegateProvider_ = delegateProvider;
}



/** Sets the global key handler for all provider instances.
   @param keyHandler The new global key handler to use.
*/
public static void setGlobalKeyHandler (KeyHandler keyHandler) {
  // Passing null makes getGlobalKeyHandler load the configured class again.
  keyHandler_ = keyHandler;
}



/**
 * Sets the provider info from the descriptions of the slot and the module and from the
 * module path.
 */
protected synchronized void setInfo () {
  //
  // Module Information
  //
  String moduleDescription;
  try {
    moduleDescription = tokenManager_.getModule().getInfo().getLibraryDescription();
  }
  catch(TokenException ex) {
    // Without module info, the module path stands in as the description.
    moduleDescription = tokenManager_.getModulePath();
  }

  //
  // Slot Information
  //
  String slotDescription;
  try {
    slotDescription = tokenManager_.getSlot().getSlotInfo().getSlotDescription();
  }
  catch (TokenException ex) {
    // Without slot info, the numeric slot ID stands in as the description.
    slotDescription = Long.toString(tokenManager_.getSlot().getSlotID());
  }

  //
  // Other information
  //
  StringBuffer info = new StringBuffer(PROVIDER_INFO_BASE.length()
    + moduleDescription.length() + slotDescription.length() + 20);
  info.append(PROVIDER_INFO_BASE);
  info.append("slot \"");
  info.append(slotDescription.trim());
  info.append("\"");
  info.append(" of module \"");
  info.append(moduleDescription.trim());
  info.append('"');
  info.append(" from PKCS#11 library \"");
  info.append(tokenManager_.getModulePath());
  info.append('"');
  info_ = info.toString();
}



/**
 * Sets the name of the provider to delegate to for KeyStore engines for the property.
 *
 * @param providerName The name of the provider to delegate to for KeyStore engines.
 */
public void setKeystoreSupportProvider (String providerName) {
  // Properties.setProperty rejects null, so a null name throws NullPointerException.
  properties_.setProperty("KEY_STORE_SUPPORT_PROVIDER", providerName);
}



/**
 * Sets whether a session used for reading (or writing) the keystore
 * should be opened on demand or not.
 *
 * @param loginKeystoreOnDemand If <code>true</code> the keystore session should be opened
 * on demand.
 */
public void setLoginKeystoreOnDemand (boolean loginKeystoreOnDemand) {
  properties_.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", String.valueOf(loginKeystoreOnDemand));
}



/**
 * Sets the login manager manually after initialization of the provider.
 * @param loginManager The login manager.
 */
public void setLoginManager (LoginManager loginManager) {
  // Passing null makes getLoginManager load the configured class again.
  this.loginManager_ = loginManager;
}



/**
 * Sets the string describing how to handle an already initialized PKCS#11 library.
 *
 * @param initString How to handle an already initialized PKCS#11 library.
 */
public void setModuleAlreadyInitialized (String initString) {
  properties_.setProperty("MODULE_ALREADY_INITIALIZED", initString);
}



/**
 * Sets the parameters to use for the PKCS#11 module's initialization.
 *
 * @param initParameters The parameters to use for the PKCS#11 module's initialization.
 */
public void setModuleInitializationParameters (String initParameters) {
  // Overrides MODULE_INITIALIZATION_PARAMETERS without changing properties_. Null makes the getter
  // fall back to the property.
  initializationParameters_ = initParameters;
}



/**
 * Sets, whether the PKCS#11 library must be initialized multi-thread safe.
 *
 * @param multiThreadInit Whether the PKCS#11 library must be initialized multi-thread safe.
 */
public void setMultiThreadInit (boolean multiThreadInit) {
  properties_.setProperty("MULTI_THREAD_INIT", String.valueOf(multiThreadInit));
}



/**
 * Sets the maximum size of the session pool in the property <code>SESSION_POOL_MAX_SIZE</code>.
 *
 * @param size The maximum size of the session pool.
 * Values below 1 are stored as 1.
 */
public synchronized void setSessionPoolMaxSize (int size) {
  // For example, 0 or -5 is stored as "1".
  size = Math.max(size, 1);
  properties_.setProperty("SESSION_POOL_MAX_SIZE", String.valueOf(size));
}



/**
 * Sets the user PIN used for any login to the user session.
 * @param userPIN The user PIN. If <code>null</code> the user PIN default is used.
 */
public void setUserPIN (char[] userPIN) {
  userPIN_ = userPIN;
}



/**
 * Sets the IAIK PKCS#11 provider version.
 */
protected void setVersion() {
  // version_ stays 0.0 until initialize calls this method, so it is set only after construction.
  version_ = PROVIDER_VERSION;
}



/**
 * Returns a string representation of this provider.
 * @return String describing this provider.
 */
public String toString() {
  // info_ and version_ are set by initialize. Before that, they print as "null" and 0.0.
  String name = getName();
  StringBuffer buffer = new StringBuffer(name.length() + 16);
  buffer.append(name);
  buffer.append(", version: ");
  buffer.append(version_);
  buffer.append(", info: ");
  buffer.append(info_);
  return buffer.toString();
}


/**
 * Loads the global and the default instance configuration.
 */
static {
  // The default resource is required: if it is absent, getResource returns null, and the
  // NullPointerException from openStream is not an IOException, so class initialization fails.
  try {
    InputStream config = IAIKPkcs11.class
        .getClassLoader().
        getResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Global.properties").
        openStream();
    Properties defaultGlobalProperties = new Properties();
    defaultGlobalProperties.load(config);
    config.close();

    URL url = IAIKPkcs11.class
        .getClassLoader().
        getResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties");

    if (url != null) {
      config = url.openStream();
      // Chained defaults: entries in the optional file override the default file, and keys it
      // omits fall through.
      globalProperties_ = new Properties(defaultGlobalProperties);
      globalProperties_.load(config);
      config.close();
    }
    else {
      globalProperties_ = defaultGlobalProperties;
    }
  }
  catch (IOException ex0) {
    errorStream_.println("Could not load IAIK PKCS#11 global configuration properties.");
    ex0.printStackTrace(errorStream_);
    // With no global properties, getDefaultInstanceProperties skips the per-instance
    // providerInstance.n files.
    globalProperties_ = null;
  }
  try {
    InputStream config = IAIKPkcs11.class
        .getClassLoader().
        getResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties").
        openStream();
    Properties defaultProperties = new Properties();
    defaultProperties.load(config);
    config.close();

    URL url = IAIKPkcs11.class
        .getClassLoader().
        getResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties");

    if (url != null) {
      config = url.openStream();
      defaultInstanceProperties_ = new Properties(defaultProperties);
      defaultInstanceProperties_.load(config);
      config.close();
    }
    else {
      defaultInstanceProperties_ = defaultProperties;
    }
  }
  catch (IOException ex0) {
    errorStream_.println("Could not load IAIK PKCS#11 default configuration properties.");
    ex0.printStackTrace(errorStream_);
    // A null value is still usable: new Properties(null) has no defaults, so instances then see
    // only their own entries.
    defaultInstanceProperties_ = null;
  }
  try {
    // Any Throwable from this constructor, including a missing class, ends the JVM with status 1
    // during class initialization.
    new Reminder();
  }
  catch (Throwable ex0) {
    ex0.printStackTrace(errorStream_);
    errorStream_.println("Class iaik.pkcs.pkcs11.provider.Reminder not found! going to exit.");
    System.exit(1);
  }

  // A failure here is only logged; class initialization continues.
  try {
    //makes sure all statically configured providers are set up.
    Security.getProviders();
  }
  catch (Throwable ex) {
    errorStream_.println("Could not list all providers to ensure that all statically configured providers are set up.");
    ex.printStackTrace(errorStream_);
  }
}

}
