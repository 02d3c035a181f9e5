package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The class <code>IAIKPKCS11Key</code> is the base class of all PKCS#11 keys and
 * implements <code>java.security.Key</code>.
 */
public abstract class IAIKPKCS11Key
  implements java.security.Key
{
  
  /**
   * Identifies the RSA algorithm.
   */
  public static final String RSA = "RSA";
  /**
   * Identifies the DSA algorithm.
   */
  public static final String DSA = "DSA";
  /**
   * Identifies the Diffie-Hellman algorithm.
   */
  public static final String DH = "DH";
  /**
   * Identifies the Elliptic Curve DSA algorithm.
   */
  public static final String ECDSA = "ECDSA";
  /**
   * Identifies the Key Exchange Algorithm.
   */
  public static final String KEA = "KEA";
  /**
   * Identifies the generic secret key type.
   */
  public static final String GENERIC_SECRET = "GENERIC_SECRET";
  /**
   * Identifies the RC2 algorithm.
   */
  public static final String RC2 = "RC2";
  /**
   * Identifies the RC4 algorithm.
   */
  public static final String RC4 = "RC4";
  /**
   * Identifies the Data Encryption Standard algorithm.
   */
  public static final String DES = "DES";
  /**
   * Identifies the duplicate two-key triple Data Encryption Standard algorithm.
   */
  public static final String DES2 = "DES2";
  /**
   * Identifies the triple Data Encryption Standard algorithm (multiple two- or
   * three-key Data Encryption Standard).
   */
  public static final String DESede = "DESede";
  /**
   * Identifies the CAST algorithm.
   */
  public static final String CAST = "CAST";
  /**
   * Identifies the CAST3 algorithm.
   */
  public static final String CAST3 = "CAST3";
  /**
   * Identifies the CAST5 algorithm.
   */
  public static final String CAST5 = "CAST5";
  /**
   * Identifies the CAST128 algorithm (shares its key type code with CAST5).
   */
  public static final String CAST128 = "CAST128";
  /**
   * Identifies the RC5 algorithm.
   */
  public static final String RC5 = "RC5";
  /**
   * Identifies the International Data Encryption Algorithm.
   */
  public static final String IDEA = "IDEA";
  /**
   * Identifies the SKIPJACK algorithm.
   */
  public static final String SKIPJACK = "SKIPJACK";
  /**
   * Identifies the Baton algorithm.
   */
  public static final String BATON = "BATON";
  /**
   * Identifies the Juniper algorithm.
   */
  public static final String JUNIPER = "JUNIPER";
  /**
   * Identifies the Commercial Data Masking Facility algorithm.
   */
  public static final String CDMF = "CDMF";
  /**
   * Identifies the Advanced Encryption Standard algorithm.
   */
  public static final String AES = "AES";
  /**
   * Identifies the Blowfish algorithm.
   */
  public static final String BLOWFISH = "BLOWFISH";
  /**
   * Identifies the Twofish algorithm.
   */
  public static final String TWOFISH = "TWOFISH";
  /**
   * Identifies the Vendor-Defined algorithm.
   */
  public static final String VENDOR_DEFINED = "VENDOR_DEFINED";

  /**
   * Set on debugging.
   */
  private final static boolean DEBUG = false;
  
  /**
   * The name of the properties file containing mappings from key type codes to
   * algorithm names.
   */
  protected static final String KEY_TYPE_NAME_PROPERTIES =
    "iaik/pkcs/pkcs11/provider/keys/IAIKPKCS11Key.properties";
  
  /**
   * A map of the names of the algorithms associated with according key types.
   * The map has a <code>java.lang.Long</code> as key and a
   * <code>java.lang.String</code> as value.
   */
  protected static Map keyTypeNames_ = new HashMap (32);
  /**
   * A map of the key type codes associated with the according algorithm names.
   * The map has a <code>java.lang.String</code> as key and a
   * <code>java.lang.Long</code> as value.
   */
  protected static Map keyTypeCodes_;
  
  /**
   * Fills keyTypeNames_ with the built-in and configured key types and
   * derives keyTypeCodes_ from it.
   */
  static {
    // Built-in mappings come first so the properties file can override any of them by using the
    // same code.
    keyTypeNames_.put (new Long (0L), RSA);
    keyTypeNames_.put (new Long (1L), DSA);
    keyTypeNames_.put (new Long (2L), DH);
    keyTypeNames_.put (new Long (3L), ECDSA);
    keyTypeNames_.put (new Long (5L), KEA);
    keyTypeNames_.put (new Long (16L), GENERIC_SECRET);

    keyTypeNames_.put (new Long (17L), RC2);
    keyTypeNames_.put (new Long (18L), RC4);
    keyTypeNames_.put (new Long (19L), DES);
    keyTypeNames_.put (new Long (20L), DES2);
    keyTypeNames_.put (new Long (21L), DESede);
    keyTypeNames_.put (new Long (22L), CAST);
    keyTypeNames_.put (new Long (23L), CAST3);
    keyTypeNames_.put (new Long (24L), CAST5);
    // This replaces CAST5 under code 24, so getAlgorithmName(24) yields CAST128.
    keyTypeNames_.put (new Long (24L), CAST128);
    keyTypeNames_.put (new Long (25L), RC5);
    keyTypeNames_.put (new Long (26L), IDEA);
    keyTypeNames_.put (new Long (27L), SKIPJACK);
    keyTypeNames_.put (new Long (28L), BATON);
    keyTypeNames_.put (new Long (29L), JUNIPER);
    keyTypeNames_.put (new Long (30L), CDMF);
    keyTypeNames_.put (new Long (31L), AES);
    keyTypeNames_.put (new Long (32L), BLOWFISH);
    keyTypeNames_.put (new Long (33L), TWOFISH);

    // Only this exact code maps to VENDOR_DEFINED. Other vendor codes need their own entries in
    // the properties file.
    keyTypeNames_.put (new Long (2147483648L), VENDOR_DEFINED);

    // If the resource is missing, getResourceAsStream returns null and load throws. The outer
    // catch then ignores it silently, leaving only the built-in mappings.
    Properties properties = new Properties ();
    try {
      InputStream stream = IAIKPKCS11Key.class.getClassLoader ().getResourceAsStream (KEY_TYPE_NAME_PROPERTIES);
      properties.load (stream);
      stream.close ();
      for (Iterator i = properties.keySet ().iterator (); i.hasNext (); ) {
        String keyTypeCodeText = (String) i.next ();
        String algorithm = properties.getProperty (keyTypeCodeText);
        try {
          // Keys are always parsed as hexadecimal, with or without the prefix: "0x1F" and "1F"
          // both give 31.
          if (keyTypeCodeText.startsWith ("0x")) {
            keyTypeCodeText = keyTypeCodeText.substring (2);
          }
          Long keyTypeCode = Long.valueOf (keyTypeCodeText, 16);
          keyTypeNames_.put (keyTypeCode, algorithm);
        }
        catch (Exception ex1) {
          // A bad entry is reported and skipped; the remaining entries are still loaded.
          IAIKPkcs11.errorStream_.println ("Error in properties file " + KEY_TYPE_NAME_PROPERTIES
                                           + " in entry " + keyTypeCodeText + ". Trying to continue.");
        }
      }
    }
    catch (Exception ex) {
    }
    
    // The reverse map is built after the file is read, so configured names are also resolvable to
    // codes. If several codes share one name, HashMap iteration order decides which code wins.
    keyTypeCodes_ = new HashMap (32);
    for (Iterator i = keyTypeNames_.keySet ().iterator (); i.hasNext (); ) {
      Long keyTypeCode = (Long) i.next ();
      String algorithm = (String) keyTypeNames_.get (keyTypeCode);
      keyTypeCodes_.put (algorithm, keyTypeCode);
    }
    // CAST5 shares its code with CAST128, which took its place in keyTypeNames_
    keyTypeCodes_.put (CAST5, new Long (24L));
  }


  /**
   * The token manager.
   */
  protected TokenManager tokenManager_;

  /**
   * The key object.
   */
  protected iaik.pkcs.pkcs11.objects.Key keyObject_;

  /**
   * The alias of this key. Values will be loaded lazily.
   */
  protected String alias_;

  /**
   * The session holding that object.
   */
  protected Session session_;

  /**
   * Destroy this stored key object in the destructor?
   * <p>Default false.</p>
   */
  protected boolean autoDestroy_;

  /**
   * Was this stored key object destroyed?
   */
  protected boolean destroyed_;

  //////////////////////////////////////////////////////////////////////

  
  /**
   * Constructs a key for the given PKCS#11 key object.
   *
   * @param tokenManager The token manager; must not be null.
   * @param keyObject The PKCS#11 key object; must not be null.
   */
  protected
  IAIKPKCS11Key (TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject)
  {
    // Both arguments are checked so that every accessor can dereference them without further
    // checks.
    if (tokenManager == null) {
      throw new NullPointerException ("Argument \"tokenManager\" must not be null");
    }

    if (keyObject == null) {
      throw new NullPointerException ("Argument \"keyObject\" must not be null");
    }

    this.tokenManager_ = tokenManager;
    this.keyObject_ = keyObject;
  }

  //////////////////////////////////////////////////////////////////////
  // Factory methods.
  //
  
  /**
   * Creates and returns a PKCS#11 key object of the apropriate type and with the
   * apropriate fields set.
   *
   * @param tokenManager The token manager.
   * @param keyObject The PKCS#11 key object.
   * @return A subtype of <code>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key</code> with the
   * given PKCS#11 object set.
   */
  public static IAIKPKCS11Key
  create (TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject)
  {
    IAIKPKCS11Key key;

    // The order matters only for objects that match more than one type. Anything that is not a
    // private, public or secret key is rejected with IAIKPkcs11Exception.
    if (keyObject instanceof PrivateKey) {
      key = IAIKPKCS11PrivateKey.create (tokenManager, (PrivateKey) keyObject);
    }
    else if (keyObject instanceof PublicKey) {
      key = IAIKPKCS11PublicKey.create (tokenManager, (PublicKey) keyObject);
    }
    else if (keyObject instanceof SecretKey) {
      key = IAIKPKCS11SecretKey.create (tokenManager, (SecretKey) keyObject);
    }
    else {
      throw new IAIKPkcs11Exception ("Unrecognized PKCS#11 object type: " + keyObject.getClass ()
                                   .getName ());
    }
    
    return key;
  }
  
  //////////////////////////////////////////////////////////////////////
  // Own methods.
  //
  
  /**
   * Destroys <code>this</code> key object, i. e. the according PKCS#11 object
   * is removed from the token.
   */
  public void destroy ()
  {
    // Repeat calls after a successful destroy do nothing. After a failure destroyed_ stays false,
    // so the call can be retried.
    if (! destroyed_) {

      Session session = null;
      
      try {
	if (tokenManager_.getToken () == null) {
	  throw new IAIKPkcs11TokenUnavailableException ("The token is unavailable.");
	}
        else if (keyObject_.getToken ().getBooleanValue ().booleanValue ()) {
          session = tokenManager_.getSession (true); // read write session.
        }
        else {
          session = tokenManager_.getSession (false); // read only session.
        }

	// Private objects can only be destroyed in an authorized session.
        if (keyObject_.getPrivate ().getBooleanValue ().booleanValue ()) {
	  // Private objects can be destroyed only after the session is logged in.
	  tokenManager_.makeAuthorizedSession (session, null);
	}
        session.destroyObject (keyObject_);
	// The flag and the lock release happen only after the token has removed the object.
	this.destroyed_ = true;
	this.setSession (null);
      }
      catch (Exception ex) {
	// Every failure, including an unavailable token, surfaces as IAIKPkcs11Exception carrying only
	// the cause's text.
	throw new IAIKPkcs11Exception (ex.toString ());
      }
      finally {
	// The borrowed session is always returned to the token manager, on success or failure.
	if (session != null) {
	  tokenManager_.disposeSession (session);
	}
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  
  /**
   * Finalize this key. It destroys this key object if auto destroy is set,
   * otherwise it releases the session close lock.
   *
   * @throws Throwable If any error occurs.
   */
  public void finalize ()
    throws Throwable
  {
    // With auto destroy set, the lock is released only through a successful destroy. Without it,
    // only the close lock is released and the token object remains.
    if (this.autoDestroy_) {
      this.destroy ();
    }
    else {
      this.setSession (null); // Release close lock.
    }
    
    super.finalize ();
  }

  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface java.security.Key
  //

  /**
   * Returns this key's algorithm name.
   *
   * @return The algorithm name of the PKCS#11 key object.
   */
  public String getAlgorithm ()
  {
    // Gives null for a key type code that has no mapping. Subclasses override this with a fixed
    // name.
    return getAlgorithmName (this.keyObject_.getKeyType ().getLongValue ().longValue ());
  }

  /**
   * Returns the algorithm code for the string with the given name.
   *
   * @param algorithm The name of the algorithm.
   * @return the code for the given algorithm name.
   */
  public static Long
  getAlgorithmCode (String algorithm)
  {
    // Returns null for an unknown name. The lookup is case-sensitive.
    return (Long) keyTypeCodes_.get (algorithm);
  }

  /**
   * Returns the name for the given algorithm code.
   *
   * @param code The code of the algorithm.
   * @return the name of the given algorithm code.
   */
  public static String
  getAlgorithmName (long code)
  {
    return (String) keyTypeNames_.get (new Long (code));
  }

  /**
   * Returns the alias name for this key.
   *
   * @return The alias name of this key.
   */
  public String
  getAlias ()
  {
    // A non-null label is cached after the first read. A null label is looked up again on every
    // call.
    if (this.alias_ == null) {
      char[] label = 
        this.keyObject_.getLabel ().getCharArrayValue ();
      this.alias_ = (label != null) ? new String (label) : null;
    }
    
    return this.alias_;
  }
  
  /**
   * Returns null; the key is not available in encoded form.
   */
  public byte[] getEncoded ()
  {
    // The key material stays on the token, so no encoding is offered. This pairs with the null
    // format.
    return null;
  }

  /**
   * Returns null; the key has no encoding format.
   *
   * @return null
   */
  public String
  getFormat ()
  {
    return null;
  }


  /**
   * Returns the id for this key.
   *
   * @return The id of this key.
   */
  public byte[] getKeyID ()
  {
    return this.keyObject_.getId ().getByteArrayValue ();
  }

  /**
   * Returns the key object.
   *
   * @return The PKCS#11 key object.
   */
  public iaik.pkcs.pkcs11.objects.Key getKeyObject ()
  {
    return this.keyObject_;
  }

  /**
   * Returns the session on which this key object is held.
   *
   * @return The session of this stored key object and null if it has no session.
   */
  public Session getSession ()
  {
    return this.session_;
  }

  /**
   * Returns the token manager of this key.
   *
   * @return The token manager of this key.
   */
  public TokenManager getTokenManager ()
  {
    return this.tokenManager_;
  }

  /**
   * Returns true if the stored key object should be destroyed whenever it is garbage
   * collected.
   * <p>Default is false.</p>
   *
   * @return Should this stored key object be destroyed on garbage collection.
   */
  public boolean isAutoDestroy ()
  {
    return this.autoDestroy_;
  }

  /**
   * Was this stored key object destroyed?
   *
   * @return Was this stored key object destroyed?
   */
  public boolean isDestroyed ()
  {
    return this.destroyed_;
  }

  /**
   * If set the stored key object is destroyed whenever it is garbage collected.
   * <p>Default is false.</p>
   *
   * @param autoDestroy Whether to destroy the key object on garbage collection.
   */
  public void setAutoDestroy (boolean autoDestroy)
  {
    this.autoDestroy_ = autoDestroy;
  }

  /**
   * Sets the session of this stored key object and acquires its close lock.
   * Passing null releases the close lock of the current session.
   *
   * @param session The session to identify the token.
   */
  public void setSession (Session session)
  {
    // Each non-null session acquires a close lock, which is released only by a later call with
    // null.
    if (session != null) {
      this.session_ = session;
      this.tokenManager_.acquireSessionCloseLock (session);
    }
    else {
      // Passing null when no session is held does nothing.
      if (this.session_  != null) {
        this.tokenManager_.releaseSessionCloseLock (this.session_);
        this.session_ = null;
      }
    }
  }
  
  /**
   * Returns a string representation of this key.
   *
   * @return The string representation of this key.
   */
  public String
  toString ()
  {
    StringBuffer stringBuffer = new StringBuffer ();
    stringBuffer.append ("PKCS#11 key object: ");
    stringBuffer.append (Constants.LINE_SEPARATOR);
    stringBuffer.append (this.keyObject_.toString ());
    stringBuffer.append (Constants.LINE_SEPARATOR);
    stringBuffer.append ("on token: ");
    stringBuffer.append (Constants.LINE_SEPARATOR);
    try {
      // An unavailable token or a token error is written into the text, so toString never throws
      // TokenException.
      if (tokenManager_.getToken () == null) {
        stringBuffer.append ("The token is unavailable.");
      }
      else {
        stringBuffer.append (tokenManager_.getToken ().getTokenInfo ().toString ());
      }
    }
    catch (TokenException ex) {
      stringBuffer.append ("Error getting token info: " + ex.toString ());
    }

    return stringBuffer.toString ();
  }
  
}
