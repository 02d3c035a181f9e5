package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * This class represents RSA private keys used by the IAIKPkcs11 provider. It
 * wraps the RSA private key objects of the iaik.pkcs.pkcs11.objects package.
 */
public class IAIKPKCS11RsaPrivateKey
  extends IAIKPKCS11PrivateKey
  implements RSAPrivateCrtKey
{
  /**
   * Create a new IAIKPKCS11RsaPrivateKey from the given RSAPrivateKey
   * object.
   * 
   * @param tokenManager
   *          The token manager this private key belongs to.
   * @param rsaPrivateKey
   *          The RSA private key object.
   */
  public IAIKPKCS11RsaPrivateKey (TokenManager tokenManager,
                                 RSAPrivateKey rsaPrivateKey)
  {
    super(tokenManager, rsaPrivateKey);
  }

  /**
   * Create an IAIKPKCS11RsaPrivateKey.
   * 
   * @param tokenManager
   *          The token manager this private key belongs to.
   * @param rsaPrivateKey
   *          The RSA private key object.
   */
  public static IAIKPKCS11RsaPrivateKey create (TokenManager tokenManager,
                                                RSAPrivateKey rsaPrivateKey)
  {
    return new IAIKPKCS11RsaPrivateKey(tokenManager, rsaPrivateKey);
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
   * Get the CRT coefficient. This may throw an UnsupportedOperationException
   * if the attribute is not present, or the attribute is sensitive and thus
   * cannot be read.
   * 
   * @return The CRT coefficient of this key.
   */
  public BigInteger getCrtCoefficient ()
  {
    // Every component getter follows one rule. Absence is checked before sensitivity, and either
    // case throws UnsupportedOperationException, so these getters never return null.
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getCoefficient();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("CRT Coefficient not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("CRT Coefficient value is sensitive.");
    }

    byte[] coefficientBytes = attr.getByteArrayValue();
    // The attribute holds an unsigned big-endian byte string. Signum 1 keeps a leading high bit
    // positive: {0x80} gives 128, not -128, and an empty array gives 0.
    return new BigInteger(1, coefficientBytes);
  }

  /**
   * Get a key factory instance which can translate this key.
   * Only to be used internally.
   * 
   * @return The key factory.
   */
  protected KeyFactory getKeyFactory ()
  {
    // A new adapter is built on each call. The superclass getEncoded stores the result in
    // keyFactory_, so this normally runs once per key. The adapter is bound to this token
    // manager's provider and to "RSA".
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
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getModulus();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Modulus not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Modulus value is sensitive.");
    }

    byte[] modulusBytes = attr.getByteArrayValue();
    return new BigInteger(1, modulusBytes);
  }

  /**
   * Get Prime Exponent P.
   * 
   * @return Prime Exponent P.
   */
  public BigInteger getPrimeExponentP ()
  {
    // Prime Exponent P comes from the exponent1 attribute, the CRT exponent paired with prime1 (d
    // mod (p-1)).
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getExponent1();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Prime Exponent P not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Prime Exponent P value is sensitive.");
    }

    byte[] exponentBytes = attr.getByteArrayValue();
    return new BigInteger(1, exponentBytes);
  }

  /**
   * Get Prime Exponent Q.
   * 
   * @return Prime Exponent Q.
   */
  public BigInteger getPrimeExponentQ ()
  {
    // Prime Exponent Q comes from exponent2, the CRT exponent paired with prime2 (d mod (q-1)).
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getExponent2();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Prime Exponent Q not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Prime Exponent Q value is sensitive.");
    }

    byte[] exponentBytes = attr.getByteArrayValue();
    return new BigInteger(1, exponentBytes);
  }

  /**
   * Get Prime P.
   * 
   * @return Prime P
   */
  public BigInteger getPrimeP ()
  {
    // Prime P is the prime1 attribute, matching the exponent1 pairing above.
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getPrime1();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }

    byte[] primeBytes = attr.getByteArrayValue();
    return new BigInteger(1, primeBytes);
  }

  /**
   * Get Prime Q.
   * 
   * @return Prime Q.
   */
  public BigInteger getPrimeQ ()
  {
    // Prime Q is the prime2 attribute, matching exponent2.
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getPrime2();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Prime Q not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Prime Q value is sensitive.");
    }

    byte[] primeBytes = attr.getByteArrayValue();
    return new BigInteger(1, primeBytes);
  }

  /**
   * Get the private exponent of this RSA private key.
   * 
   * @return The private exponent of this key.
   */
  public BigInteger getPrivateExponent ()
  {
    // If the token marks this attribute sensitive, the getter throws instead of returning a value.
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getPrivateExponent();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Private Exponent not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Private Exponent value is sensitive.");
    }

    byte[] privateExponentBytes = attr.getByteArrayValue();
    return new BigInteger(1, privateExponentBytes);
  }

  /**
   * Get the public exponent of this RSA private key.
   * 
   * @return The public exponent of this key.
   */
  public BigInteger getPublicExponent ()
  {
    // The public exponent is read from the private key object itself, so it is available without
    // the matching public key object.
    ByteArrayAttribute attr = ((RSAPrivateKey) keyObject_).getPublicExponent();

    if (!attr.isPresent()) {
      throw new UnsupportedOperationException("Public Exponent not present.");
    } else if (attr.isSensitive()) {
      throw new UnsupportedOperationException("Public Exponent value is sensitive.");
    }

    byte[] publicExponentBytes = attr.getByteArrayValue();
    return new BigInteger(1, publicExponentBytes);
  }
}
