package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

/**
 * This class represents secret keys used by the <B>IAIKPkcs11 </B> provider. It
 * simply wraps the objects of the iaik.pkcs.pkcs11.objects package.
 * 
 */
public class IAIKPKCS11SecretKey
  extends IAIKPKCS11Key
  implements SecretKey
{
  /**
   * Create a new IAIKPKCS11SecretKey for a secret key pkcs11 object.
   * 
   * @param tokenManager
   *          The token manager this secret key belongs to.
   * @param secretKey
   *          The secret key object.
   */
  protected IAIKPKCS11SecretKey (TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey secretKey)
  {
    super(tokenManager, secretKey);
  }

  /**
   * Create a new IAIKPKCS11SecretKey for a secret key pkcs11 object.
   * 
   * @param tokenManager
   *          The token manager this secret key belongs to.
   * @param secretKey
   *          The secret key object.
   */
  public static IAIKPKCS11SecretKey create (TokenManager tokenManager,
                                            iaik.pkcs.pkcs11.objects.SecretKey secretKey)
  {
    return new IAIKPKCS11SecretKey(tokenManager, secretKey);
  }

  /**
   * Return the byte string encoding of this key.
   * 
   * @return The byte encoding of this key.
   */
  public byte[] getEncoded ()
  {
    // VALUE is looked up in the attribute table, so a key object without that attribute yields
    // null rather than an exception.
    ByteArrayAttribute attr = (ByteArrayAttribute) keyObject_
        .getAttributeTable().get(Attribute.VALUE);

    // Absent or sensitive values both give null, which Key.getEncoded allows for keys without an
    // encoding. The RAW format therefore means the bare key bytes only when the token reveals
    // them.
    if ((attr == null) || (!attr.isPresent())) {
      return null;
    } else if (attr.isSensitive()) {
      return null;
    }

    return attr.getByteArrayValue();
  }

  /**
   * Get the format of this secret key. This will return the string "RAW".
   * 
   * @return The string "RAW".
   */
  public String getFormat ()
  {
    return "RAW";
  }
}
