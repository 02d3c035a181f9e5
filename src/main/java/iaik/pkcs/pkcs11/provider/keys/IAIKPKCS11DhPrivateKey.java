package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

/**
 * Implements <code>javax.crypto.interfaces.DHPrivateKey</code> for PKCS#11.
 */
public class IAIKPKCS11DhPrivateKey
  extends IAIKPKCS11PrivateKey
  implements javax.crypto.interfaces.DHPrivateKey
{

  
  /**
   * Wraps a token DH private key object; the base constructor rejects a null token manager or key
   * object with NullPointerException.
   */
  public IAIKPKCS11DhPrivateKey (TokenManager tokenManager,
                                 iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject)
  {
    super (tokenManager, keyObject);
  }
  
  /**
   * Factory form of the constructor, with the same null rules.
   */
  public static IAIKPKCS11DhPrivateKey create (TokenManager tokenManager,
                                               iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject)
  {
    return new IAIKPKCS11DhPrivateKey (tokenManager, keyObject);
  }
  
  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface java.security.Key
  //

  /**
   * Returns "DH".
   *
   * @return The string "DH".
   */
  public String getAlgorithm ()
  {
    return "DH";
  }

  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface javax.crypto.interfaces.DHKey
  //

  /**
   * Obtain the parameters for this DH key.
   *
   * @return A specification of the domain parameters.
   */
  public javax.crypto.spec.DHParameterSpec getParams ()
  {
    // This local shadows the inherited field so the DH-specific attribute getters can be reached
    // after a single cast.
    iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject_ =
      (iaik.pkcs.pkcs11.objects.DHPrivateKey) this.keyObject_;

    byte[] prime;
    byte[] base;
    // -1 means "value bits not available". A token value of 0 still counts as present and goes
    // into the three-argument spec.
    long valueBits = -1;

    {
      // P and G are both required. If either is absent or sensitive, the call throws
      // UnsupportedOperationException instead of returning a partial spec.
      ByteArrayAttribute attribute = keyObject_.getPrime ();
      if (! attribute.isPresent ()) {
        throw new UnsupportedOperationException ("Prime P not present.");
      }
      else if (attribute.isSensitive ()) {
        throw new UnsupportedOperationException ("Prime P value is sensitive.");
      }
      prime = attribute.getByteArrayValue ();
    }
    {
      ByteArrayAttribute attribute = keyObject_.getBase ();
      if (! attribute.isPresent ()) {
        throw new UnsupportedOperationException ("Base G not present.");
      }
      else if (attribute.isSensitive ()) {
        throw new UnsupportedOperationException ("Base G value is sensitive.");
      }
      base = attribute.getByteArrayValue ();
    }
    {
      LongAttribute attribute = keyObject_.getValueBits ();
      // Value bits are optional; without them the spec is built from P and G only.
      if (attribute.isPresent () && ! attribute.isSensitive ()) {
        valueBits = attribute.getLongValue ();
      }
    }

    // Signum 1 reads each byte array as an unsigned magnitude, so a leading 0x80 byte stays
    // positive. The long value bits are narrowed to int for the spec's private-value length.
    return 
      valueBits >= 0l ?
      new javax.crypto.spec.DHParameterSpec (new java.math.BigInteger (1, prime),
                                             new java.math.BigInteger (1, base),
                                             (int) valueBits) :
      new javax.crypto.spec.DHParameterSpec (new java.math.BigInteger (1, prime),
                                             new java.math.BigInteger (1, base));
  }

  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface javax.crypto.interfaces.DHPrivateKey
  //

  /**
   * Returns the private value x.
   *
   * @return The private value x.
   */
  public java.math.BigInteger getX ()
  {
    byte[] x;

    // X is returned only when the token exposes it. An absent or sensitive value throws instead of
    // yielding null.
    ByteArrayAttribute attribute = ((iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject_).getValue ();
    if (! attribute.isPresent ()) {
      throw new UnsupportedOperationException ("X not present.");
    }
    else if (attribute.isSensitive ()) {
      throw new UnsupportedOperationException ("X value is sensitive.");
    }
    x = attribute.getByteArrayValue ();
    // Unsigned magnitude: {0x80} gives 128, not -128, and an empty array gives zero.
    return new java.math.BigInteger (1, x);
  }
  
  /**
   * Creates and returns a key factory to create DH objects which simply delegates to a
   * mechanism specific factory.
   */
  protected java.security.KeyFactory getKeyFactory ()
  {
    // The factory is bound to this token's provider and the fixed name "DH".
    return new KeyFactoryAdapter (new DhKeyFactory (), tokenManager_.getProvider (), getAlgorithm ());
  }

}
