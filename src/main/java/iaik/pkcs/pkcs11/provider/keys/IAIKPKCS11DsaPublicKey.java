/*
 * Presents a DSA public key object stored on a PKCS#11 token as a java.security DSAPublicKey.
 * getParams reads the prime, subprime and base attributes of the wrapped key object, and getY
 * reads its value attribute. Each read throws UnsupportedOperationException when the attribute is
 * absent or flagged sensitive, and otherwise converts the bytes to a non-negative BigInteger. Key
 * factory creation goes through KeyFactoryAdapter around DsaKeyFactory.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

/**
 * Implements <code>java.security.interfaces.DSAPublicKey</code> for PKCS#11.
 */
public class IAIKPKCS11DsaPublicKey
  extends IAIKPKCS11PublicKey
  implements java.security.interfaces.DSAPublicKey
{

  
  public IAIKPKCS11DsaPublicKey (TokenManager tokenManager,
                                 iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject)
  {
    // The base constructor throws NullPointerException on a null token manager or key object.
    super (tokenManager, keyObject);
  }
  
  public static IAIKPKCS11DsaPublicKey create (TokenManager tokenManager,
                                               iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject)
  {
    // This static factory is equivalent to the constructor and mirrors the create methods of the
    // sibling key classes.
    return new IAIKPKCS11DsaPublicKey (tokenManager, keyObject);
  }
  
  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface java.security.Key
  //

  /**
   * Returns "DSA".
   *
   * @return The string "DSA".
   */
  public String getAlgorithm ()
  {
    // A constant name is returned, so no key type attribute is read and there is no lookup in
    // keyTypeNames_.
    return "DSA";
  }

  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface java.security.interfaces.DSAKey
  //

  /**
   * Returns the DSA-specific parameters for the prime p, the sub-prime q,
   * and the base g.
   *
   * @return The DSA-specific parameters.
   */
  public java.security.interfaces.DSAParams getParams ()
  {
    // The field is cast once into a shadowing local, and the constructor only admits a
    // DSAPublicKey.
    iaik.pkcs.pkcs11.objects.DSAPublicKey keyObject_ =
      (iaik.pkcs.pkcs11.objects.DSAPublicKey) this.keyObject_;

    byte[] prime;
    byte[] subprime;
    byte[] base;

    {
      ByteArrayAttribute attribute = keyObject_.getPrime ();
      // P, Q and G are checked one after another, and the first absent or sensitive attribute
      // aborts the call with its own message.
      if (! attribute.isPresent ()) {
        throw new UnsupportedOperationException ("Prime P not present.");
      }
      else if (attribute.isSensitive ()) {
        throw new UnsupportedOperationException ("Prime P value is sensitive.");
      }
      prime = attribute.getByteArrayValue ();
    }
    {
      ByteArrayAttribute attribute = keyObject_.getSubprime ();
      if (! attribute.isPresent ()) {
        throw new UnsupportedOperationException ("Subprime Q not present.");
      }
      else if (attribute.isSensitive ()) {
        throw new UnsupportedOperationException ("Subprime Q value is sensitive.");
      }
      subprime = attribute.getByteArrayValue ();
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

    // The spec object implements DSAParams. Signum 1 keeps each value non-negative, so {0x80,
    // 0x00} gives 32768, not -32768.
    return 
      new java.security.spec.DSAParameterSpec (new java.math.BigInteger (1, prime),
                                       new java.math.BigInteger (1, subprime),
                                       new java.math.BigInteger (1, base));
  }
  
  //////////////////////////////////////////////////////////////////////
  // Methods implementing interface java.security.interfaces.DSAPublicKey
  //

  /**
   * Returns the public DSA key value y.
   *
   * @return The public DSA key value.
   */
  public java.math.BigInteger getY ()
  {
    byte[] y;

    ByteArrayAttribute attribute = ((iaik.pkcs.pkcs11.objects.DSAPublicKey) keyObject_).getValue ();
    if (! attribute.isPresent ()) {
      // The exception is unchecked because getY declares no checked exceptions.
      throw new UnsupportedOperationException ("Y not present.");
    }
    else if (attribute.isSensitive ()) {
      throw new UnsupportedOperationException ("Y value is sensitive.");
    }
    y = attribute.getByteArrayValue ();
    // The bytes are read as an unsigned big-endian magnitude, and an empty array yields zero.
    return new java.math.BigInteger (1, y);
  }
  
  /**
   * Creates and returns a key factory to create DSA objects which simply delegates to a
   * mechanism specific factory.
   */
  protected java.security.KeyFactory getKeyFactory ()
  {
    // Each call builds a new adapter from DsaKeyFactory, the token manager's provider and the name
    // "DSA".
    return new KeyFactoryAdapter (new DsaKeyFactory (), tokenManager_.getProvider (), getAlgorithm ());
  }

}
