package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * This is the super class of all PKCS#11 public keys used by the
 * <b>IAIKPkcs11 </b> provider. It wraps the objects of the
 * iaik.pkcs.pkcs11.objects package.
 */
public class IAIKPKCS11PublicKey
  extends IAIKPKCS11Key
  implements PublicKey
{
  /**
   * The encoding format that we use.
   */
  protected static final String ENCODING_FORMAT = "X.509";

  /**
   * Create an IAIKPKCS11PublicKey. For creating specialized public keys (e.g.
   * IAIKPKCS11RsaPublicKey), the static method
   * {@link #create(TokenManager, iaik.pkcs.pkcs11.objects.PublicKey)} must be
   * used.
   * 
   * @param tokenManager
   *          The token manager this public key belongs to.
   * @param publicKey
   *          The public key object.
   */
  protected IAIKPKCS11PublicKey (TokenManager tokenManager,
                                 iaik.pkcs.pkcs11.objects.PublicKey publicKey)
  {
    super(tokenManager, publicKey);
  }

  /**
   * Create an IAIKPKCS11PublicKey. It constructs the appropriate subclass
   * of IAIKPKCS11PublicKey depending on the supplied key instance.
   * 
   * @param tokenManager
   *          The token manager this public key belongs to.
   * @param publicKey
   *          The public key for which an IAIKPKCS11PublicKey shall be
   *          created.
   * @return An IAIKPKCS11PublicKey.
   */
  public static IAIKPKCS11PublicKey create (TokenManager tokenManager,
                                        iaik.pkcs.pkcs11.objects.PublicKey publicKey)
  {
    IAIKPKCS11PublicKey pkcs11PublicKey;

    // Typed subclasses are checked first. Any other public key type is wrapped by this base class,
    // which has no key factory and so encodes to null.
    if (publicKey instanceof RSAPublicKey) {
      pkcs11PublicKey = IAIKPKCS11RsaPublicKey.create(tokenManager, (RSAPublicKey) publicKey);
    } else if (publicKey instanceof DSAPublicKey) {
      pkcs11PublicKey = IAIKPKCS11DsaPublicKey.create(tokenManager, (DSAPublicKey) publicKey);
    } else if (publicKey instanceof DHPublicKey) {
      pkcs11PublicKey = IAIKPKCS11DhPublicKey.create(tokenManager, (DHPublicKey) publicKey);
    } else {
      pkcs11PublicKey = new IAIKPKCS11PublicKey(tokenManager, publicKey);
    }

    return pkcs11PublicKey;
  }

  /**
   * Return the byte string encoding of this key. These bytes contain the
   * encoded key. For public keys in X.509 format 'SubjectPublicKeyInfo'.
   * 
   * @return The byte encoding of this key.
   */
  public byte[] getEncoded ()
  {
    // The key factory is created on first use and reused afterwards. For the base class it stays
    // null, so this check runs on every call.
    if (keyFactory_ == null) {
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    byte[] encoded = null;
    // Without a key factory there is no X.509 encoding, and null is returned.
    if (keyFactory_ != null) {
      try {
        X509EncodedKeySpec keySpec = (X509EncodedKeySpec) keyFactory_.getKeySpec(this,
                                                                     X509EncodedKeySpec.class);

        encoded = keySpec.getEncoded();
      } catch (NonExtractableComponentException nece) {
        encoded = null;
      } catch (InvalidKeySpecException invalidKeySpecException) {
        invalidKeySpecException.printStackTrace(IAIKPkcs11.errorStream_);
        throw new IAIKPkcs11Exception("Caught unexpected exception: "
                                      + invalidKeySpecException);
      }
    }

    return encoded;
  }

  /**
   * Get the format of this key.
   * 
   * @return The string "X.509".
   */
  public String getFormat ()
  {
    return ENCODING_FORMAT;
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
