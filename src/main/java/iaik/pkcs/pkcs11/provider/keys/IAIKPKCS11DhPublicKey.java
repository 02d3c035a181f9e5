/*
 * Presents a Diffie-Hellman public key object held on a PKCS#11 token through the JCE DHPublicKey
 * interface. Each getter reads one attribute of the wrapped key object and turns its raw bytes
 * into an unsigned BigInteger. If that attribute is absent or flagged sensitive, the getter throws
 * UnsupportedOperationException instead of returning a partial value. Null checks, session
 * handling and destruction come from the IAIKPKCS11Key base class.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

/**
 * Implements <code>javax.crypto.interfaces.DHPublicKey</code> for PKCS#11.
 */
public class IAIKPKCS11DhPublicKey
  extends IAIKPKCS11PublicKey
  implements javax.crypto.interfaces.DHPublicKey
{

  
  public IAIKPKCS11DhPublicKey (TokenManager tokenManager,
                                iaik.pkcs.pkcs11.objects.DHPublicKey keyObject)
  {
    // The base constructor throws NullPointerException if either argument is null, so every
    // instance wraps a real token manager and key object.
    super (tokenManager, keyObject);
  }
  
  public static IAIKPKCS11DhPublicKey create (TokenManager tokenManager,
                                              iaik.pkcs.pkcs11.objects.DHPublicKey keyObject)
  {
    return new IAIKPKCS11DhPublicKey (tokenManager, keyObject);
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
    // Returns a fixed name instead of the base class lookup, which reads the key type attribute
    // and maps its code through keyTypeNames_.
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
    // The local shadows the field so the cast happens once, and the constructor only admits a
    // DHPublicKey.
    iaik.pkcs.pkcs11.objects.DHPublicKey keyObject_ =
      (iaik.pkcs.pkcs11.objects.DHPublicKey) this.keyObject_;

    byte[] prime;
    byte[] base;

    {
      ByteArrayAttribute attribute = keyObject_.getPrime ();
      if (! attribute.isPresent ()) {
        // The exception is unchecked because the interface method declares no checked exceptions.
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

    // Unlike the DH private key, no value-bits attribute is read here, so the spec holds only P
    // and G. Signum 1 reads each array as an unsigned big-endian magnitude, so {0x80} gives 128,
    // not -128.
    return 
      new javax.crypto.spec.DHParameterSpec (new java.math.BigInteger (1, prime),
                                             new java.math.BigInteger (1, base));
  }
  
  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface javax.crypto.interfaces.DHPublicKey
  //

  /**
   * Returns the public value y.
   *
   * @return The public value y.
   */
  public java.math.BigInteger getY ()
  {
    byte[] y;

    ByteArrayAttribute attribute = ((iaik.pkcs.pkcs11.objects.DHPublicKey) keyObject_).getValue ();
    if (! attribute.isPresent ()) {
      throw new UnsupportedOperationException ("Y not present.");
    }
    else if (attribute.isSensitive ()) {
      throw new UnsupportedOperationException ("Y value is sensitive.");
    }
    y = attribute.getByteArrayValue ();
    // The same unsigned conversion is used here, and an empty array yields zero.
    return new java.math.BigInteger (1, y);
  }
  
  /**
   * Creates and returns a key factory to create DH objects which simply delegates to a
   * mechanism specific factory.
   */
  protected java.security.KeyFactory getKeyFactory ()
  {
    // A new adapter is built on every call, pairing DhKeyFactory with the token manager's provider
    // under the name "DH".
    return new KeyFactoryAdapter (new DhKeyFactory (), tokenManager_.getProvider (), getAlgorithm ());
  }

}
