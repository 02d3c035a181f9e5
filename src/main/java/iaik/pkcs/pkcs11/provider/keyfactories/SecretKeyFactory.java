package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Basic implementation of a secret (symmetric) key factory.
 */
public abstract class SecretKeyFactory extends PKCS11SecretKeyFactory
{

  /**
   * Create a PKCS11 template which can be used to create the
   * PKCS11 object for the given <code>keySpec</code>.
   * @param keySpec
   *          The key spec to initialize the PKCS#11 template with.
   * @return The newly generated template.
   * @throws InvalidKeySpecException
   *           If the given key spec cannot be used to create a PKCS#11 template for this key type.
   */
  protected abstract iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec) throws InvalidKeySpecException;


  /**
   * Extract the key material from the given PKCS#11 key.
   * @param key
   *          The PKCS#11 key object to extract the material from.
   * @return The key bits as a byte array.
   * @throws NonExtractableComponentException
   *           If the value attribute of the key object is sensitive (not accessible).
   * @throws IAIKPkcs11Exception
   *           If the value attribute of the key object is not present.
   */
  protected byte[] extractKeyMaterial (Key key) throws InvalidKeySpecException, NonExtractableComponentException, IAIKPkcs11Exception
  {
    // Assumes VALUE is a byte-array attribute, which holds for secret key objects.
    ByteArrayAttribute valueAttribute = (ByteArrayAttribute)key.getAttributeTable().get(Attribute.VALUE);
    if (valueAttribute.isPresent()) {
      // A sensitive value cannot be read off the token, so it is reported as non-extractable
      // rather than returned.
      if (!valueAttribute.isSensitive()) {
        return valueAttribute.getByteArrayValue();
      }
      else {
        throw new NonExtractableComponentException("The PKCS#11 key object's value attribute is sensitive.");
      }
    }
    else {
      throw new IAIKPkcs11Exception("The PKCS#11 key object does not possess a value attribute.");
    }
  }


  /*
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11SecretKeyFactory#getSoftwareDelegateAlgorithm()
   */
  protected String getSoftwareDelegateAlgorithm ()
  {
    // The software delegate is looked up under the same name as the PKCS#11 algorithm, for example
    // "RC2".
    return getAlgorithmName();
  }


  /**
   * Checks whether an algorithm name is accepted by this key factory.
   * @param algorithm
   *          The algorithm string to check.
   * @return <code>true</code> if this given algorithm name is accepted,<br>
   *         <code>false</code> otherwise.
   */
  protected abstract boolean isAlgorithmAccepted (String algorithm);


  /**
   * Checks whether an encoding format is accepted by this key factory.
   * @param format
   *          The format string to check.
   * @return <code>true</code> if this factory accepts the given format,<br>
   *         <code>false</code> otherwise.
   */
  protected boolean isFormatAccepted (String format)
  {
    // Every encoding format is accepted unless a subclass narrows this.
    return true;
  }


  /*
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11SecretKeyFactory#pkcs11GenerateSecret(java.security.spec.KeySpec)
   */
  protected SecretKey pkcs11GenerateSecret (KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    else if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    // Stored for initializeSession, which reads the token manager and session flags from it during
    // createKey.
    pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;

    // The wrapped software spec supplies the key type and the key bytes.
    iaik.pkcs.pkcs11.objects.Object keyTemplate = createKeyCreationTemplate(pkcs11KeySpec_.getKeySpec());
    GenericTemplate template = new GenericTemplate();

    iaik.pkcs.pkcs11.objects.Object templateFromSpec = pkcs11KeySpec_.getKeyTemplate();
    // The optional template from the spec adds extra creation attributes. It is merged before the
    // key template's attributes.
    if (templateFromSpec != null) { // add parameters to key creation
      template.addAllPresentAttributes(templateFromSpec);
    }
    template.addAllPresentAttributes(keyTemplate);

    // The cast holds for subclasses whose created key objects map to secret keys.
    return (SecretKey)createKey(template);
  } // pkcs11GenerateSecret


  /*
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11SecretKeyFactory#pkcs11GetKeySpec(javax.crypto.SecretKey, java.lang.Class)
   */
  protected KeySpec pkcs11GetKeySpec (SecretKey key, Class keySpecClass) throws InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    else if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }
    else if (!(key instanceof IAIKPKCS11SecretKey)) {
      // Only token-backed secret keys carry a key object whose VALUE can be read.
      throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11SecretKey.");
    }
    IAIKPKCS11Key pkcs11Key = (IAIKPKCS11SecretKey)key;

    Key keyObject = pkcs11Key.getKeyObject();

    KeySpec keySpec = null;

    // get key bits
    byte[] keyBits = extractKeyMaterial(keyObject);

    // create key spec for key bits
    if (keySpecClass.equals (SecretKeySpec.class)) {
      keySpec = new javax.crypto.spec.SecretKeySpec(keyBits, getAlgorithmName());
    }
    else if (keySpecClass.equals (PKCS11KeySpec.class)) {
      // create software key spec
      SecretKeySpec softwareKeySpec = new javax.crypto.spec.SecretKeySpec(keyBits, getAlgorithmName());
      // create the final PKCS#11 key spec; private keys need a user session
      boolean privateObject = keyObject.getPrivate().getBooleanValue();
      // The last two flags are always opposites: a private object asks for a user session, a
      // public one does not.
      keySpec = new PKCS11KeySpec(softwareKeySpec, pkcs11Key.getTokenManager(), null, !privateObject, privateObject);
    }
    else {
      throw new InvalidKeySpecException("The given key spec class is invalid. It must be of SecretKeySpec.");
    }

    return keySpec;
  } // pkcs11GetKeySpec


  /**
   * Checks whether on key creation the specified key spec is valid.
   * @param keySpec
   *          The key spec to validate.
   * @throws InvalidKeySpecException
   *           If the given spec is unsupported by this PKCS11 key factory.
   * @throws NullPointerException
   *           If the given key spec is null.
   */
  protected void validateKeySpec (KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    else if (keySpec instanceof SecretKeySpec) {
      // The algorithm is checked against the subclass, so an RC2 factory rejects a spec named
      // "RC4".
      SecretKeySpec specToProcess = (SecretKeySpec)keySpec;
      
      String algorithm = specToProcess.getAlgorithm();
      if (!isAlgorithmAccepted(algorithm)) {
        throw new InvalidKeySpecException("The algorithm of the given spec is unsupported: "+algorithm);
      }

      String format = specToProcess.getAlgorithm();
      if (!isFormatAccepted(format)) {
        throw new InvalidKeySpecException("The format of the key encoding of the given spec is unsupported: "+format);
      }
    }
    else {
      throw new InvalidKeySpecException("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }

}
