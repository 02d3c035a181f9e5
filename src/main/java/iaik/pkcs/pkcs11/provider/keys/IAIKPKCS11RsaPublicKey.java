package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;

/**
 * This class represents RSA public keys used by the IAIKPkcs11 provider. It
 * wraps the RSA public key objects of the iaik.pkcs.pkcs11.objects package.
 *  
 */
public class IAIKPKCS11RsaPublicKey
  extends IAIKPKCS11PublicKey
  implements RSAPublicKey
{
  /**
   * Create a new IAIKPKCS11RsaPublicKey.
   * 
   * @param tokenManager
   *          The token manager this key belongs to.
   * @param rsaPublicKey
   *          The PKCS#11 RSA public key object.
   */
  public IAIKPKCS11RsaPublicKey (TokenManager tokenManager,
                                 iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey)
  {
    super(tokenManager, rsaPublicKey);
  }

  /**
   * Create a new IAIKPKCS11RsaPublicKey.
   * 
   * @param tokenManager
   *          The token manager this key belongs to.
   * @param rsaPublicKey
   *          The PKCS#11 RSA public key object.
   */
  public static IAIKPKCS11RsaPublicKey create (TokenManager tokenManager,
                                               iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey)
  {
    return new IAIKPKCS11RsaPublicKey(tokenManager, rsaPublicKey);
  }

  /**
   * Return the algorithm of this key.
   * 
   * @return The string "RSA".
   */
  public String getAlgorithm ()
  {
    return "RSA";
  }

  /**
   * Get a key factory instance which can translate this key.
   * 
   * @return The key factory.
   */
  protected KeyFactory getKeyFactory ()
  {
    // This is the same RSA key factory the private key uses. Through it the superclass getEncoded
    // obtains the X.509 SubjectPublicKeyInfo encoding.
    return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(),
                                  getAlgorithm());
  }

  /**
   * Get the modulus of this key.
   * 
   * @return The modulus of this key.
   */
  public BigInteger getModulus ()
  {
    // As with the private key, a missing or sensitive attribute throws
    // UnsupportedOperationException, so callers never get null here.
    ByteArrayAttribute attr = ((iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject_).getModulus();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Modulus not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Modulus value is sensitive.");
    }

    byte[] modulusBytes = attr.getByteArrayValue();
    // The bytes are read as an unsigned big-endian magnitude: {0x00, 0x80} and {0x80} both give
    // 128, and a leading 0x80 byte never turns the value negative.
    return new BigInteger(1, modulusBytes);
  }

  /**
   * Get the public exponent of this RSA key.
   * 
   * @return The public exponent of this key.
   */
  public BigInteger getPublicExponent ()
  {
    ByteArrayAttribute attr = ((iaik.pkcs.pkcs11.objects.RSAPublicKey) keyObject_).getPublicExponent();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Public Exponent not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Public Exponent value is sensitive.");
    }

    byte[] publicExponentBytes = attr.getByteArrayValue();
    // The same unsigned reading applies: {0x01, 0x00, 0x01} gives 65537.
    return new BigInteger(1, publicExponentBytes);
  }
}
