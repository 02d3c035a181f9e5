package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This is the super class of all PKCS#11 private keys used by the
 * <B>IAIKPkcs11 </B> provider. It wraps the private key objects of the
 * iaik.pkcs.pkcs11.objects package.
 */
public class IAIKPKCS11PrivateKey
  extends IAIKPKCS11Key
  implements PrivateKey
{

  /**
   * Create a new IAIKPKCS11PrivateKey.
   * 
   * @param tokenManager
   *          The token manager this private key belongs to.
   * @param privateKey
   *          The private key object.
   */
  protected IAIKPKCS11PrivateKey (TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey privateKey)
  {
    // Only create and subclass constructors reach this, so the type-specific subclasses stay the
    // usual way in.
    super(tokenManager, privateKey);
  }

  /**
   * Create an IAIKPKCS11PrivateKey. It constructs the appropriate subclass
   * of IAIKPKCS11PrivateKey depending on the supplied key instance.
   * 
   * @param tokenManager
   *          The token manager this private key belongs to.
   * @param privateKey
   *          The private key for which an IAIKPKCS11PrivateKey shall be
   *          created.
   * @return An IAIKPKCS11PrivateKey.
   */
  public static IAIKPKCS11PrivateKey create (TokenManager tokenManager,
                                             iaik.pkcs.pkcs11.objects.PrivateKey privateKey)
  {
    IAIKPKCS11PrivateKey pkcs11PrivateKey;

    // RSA, DSA and DH objects get their typed subclasses, which supply a key factory. Any other
    // private key type falls through to this base class, whose getEncoded always returns null.
    if (privateKey instanceof RSAPrivateKey) {
      pkcs11PrivateKey = IAIKPKCS11RsaPrivateKey.create(tokenManager, (RSAPrivateKey) privateKey);
    } else if (privateKey instanceof DSAPrivateKey) {
      pkcs11PrivateKey = IAIKPKCS11DsaPrivateKey.create(tokenManager, (DSAPrivateKey) privateKey);
    } else if (privateKey instanceof DHPrivateKey) {
      pkcs11PrivateKey = IAIKPKCS11DhPrivateKey.create(tokenManager, (DHPrivateKey) privateKey);
    } else {
      pkcs11PrivateKey = new IAIKPKCS11PrivateKey(tokenManager, privateKey);
    }

    return pkcs11PrivateKey;
  }

  /**
   * Get the PKCS#8 byte string encoding of this key. Private keys of type
   * IAIKPkcs11PrivateKey are encoded using the PKCS#8 standard.
   * 
   * @return The byte encoding of this key.
   */
  public byte[] getEncoded ()
  {
    // The key factory is created on first use and then reused. The base getKeyFactory returns
    // null, so for plain keys this check repeats on every call.
    if (keyFactory_ == null) {
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    byte[] encoded = null;
    // Without a key factory there is no PKCS#8 encoding, and null is returned.
    if (keyFactory_ != null) {
      try {
        PKCS8EncodedKeySpec keySpec = (PKCS8EncodedKeySpec) keyFactory_.getKeySpec(this,
                                                                       PKCS8EncodedKeySpec.class);

        encoded = keySpec.getEncoded();
      } catch (NonExtractableComponentException nece) {
        encoded = null;
      } catch (Exception ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
        throw new IAIKPkcs11Exception("Caught unexpected exception: "
                                      + ex);
      }
    }

    return encoded;
  }

  /**
   * Get the format of the private key iaik.pkcs.pkcs11.objects. 
   * This will return the string "PKCS#8".
   *
   * @return The string "PKCS#8".
   */
  public String getFormat ()
  {
    return "PKCS#8";
  }

  /**
   * Get a key factory instance which can translate this key.
   * Must be overridden by subclasses which support the key factory usage.
   * 
   * @return The key factory.
   */
  protected KeyFactory getKeyFactory ()
  {
    return null;
  }

  /**
   * This is where the key factory instance is stored once initialized.
   */
  protected KeyFactory keyFactory_;

}
