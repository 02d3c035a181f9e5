/*
 * Turns Java DSA key specs into DSA key objects on a token, and reads DSA key specs back from
 * token keys. To generate a key, each method unwraps the PKCS11KeySpec with setKeySpec, has the
 * software delegate decode X.509 or PKCS#8 input into a DSA spec, and copies P, Q, G and X or Y
 * into a new key object. It then merges that object with the spec's template and passes the result
 * to createKey. getKeySpec runs the other way: extract reads the attributes, and the software
 * delegate re-encodes them when an encoded spec class is asked for. setKeySpec must run before
 * createTemplate, because createTemplate reads the spec that setKeySpec stores.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The key factory for DSA keys on the token. Encoded keys (X.509, PKCS#8) are coded by the
 * software delegate.
 */
public class DsaKeyFactory extends PKCS11KeyFactory {

  /**
   * This one name is returned both as the factory's algorithm and as the algorithm asked of the
   * software delegate.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "DSA";

  protected String getAlgorithmName() {
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  protected String getSoftwareDelegateAlgorithm() {
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    KeySpec actualKeySpec = setKeySpec(keySpec);
    if (actualKeySpec instanceof PKCS8EncodedKeySpec) {
      // A PKCS#8 encoding is first decoded by the software delegate into a DSAPrivateKeySpec, so a
      // single path below handles both input forms.
      actualKeySpec = softwareKeySpec(actualKeySpec, DSAPrivateKeySpec.class);
    }
    if (!(actualKeySpec instanceof DSAPrivateKeySpec)) {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
          + "type java.security.spec.DSAPrivateKeySpec or java.security.spec.PKCS8EncodedKeySpec.");
    }
    DSAPrivateKeySpec spec = (DSAPrivateKeySpec) actualKeySpec;
    DSAPrivateKey privateKey = new DSAPrivateKey();
    // Each component goes through Util.unsignedBigIntergerToByteArray before it is set, and
    // extract reads the bytes back with a positive sign.
    privateKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getP()));
    privateKey.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getQ()));
    privateKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getG()));
    privateKey.getValue().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getX()));
    // The template holds the key object's attributes plus those of the key template carried by the
    // unwrapped PKCS11KeySpec.
    return (PrivateKey) createKey(createTemplate(privateKey));
  }

  protected PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    KeySpec actualKeySpec = setKeySpec(keySpec);
    if (actualKeySpec instanceof X509EncodedKeySpec) {
      actualKeySpec = softwareKeySpec(actualKeySpec, DSAPublicKeySpec.class);
    }
    if (!(actualKeySpec instanceof DSAPublicKeySpec)) {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
          + "type java.security.spec.DSAPublicKeySpec or java.security.spec.X509EncodedKeySpec.");
    }
    DSAPublicKeySpec spec = (DSAPublicKeySpec) actualKeySpec;
    DSAPublicKey publicKey = new DSAPublicKey();
    publicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getP()));
    publicKey.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getQ()));
    publicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getG()));
    publicKey.getValue().setByteArrayValue(Util.unsignedBigIntergerToByteArray(spec.getY()));
    return (PublicKey) createKey(createTemplate(publicKey));
  }

  protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }
    // Both public spec classes need an IAIKPKCS11PublicKey that holds a DSAPublicKey object, so
    // any other Key is rejected here.
    if (keySpecClass.equals(DSAPublicKeySpec.class) || keySpecClass.equals(X509EncodedKeySpec.class)) {
      if (!(key instanceof IAIKPKCS11PublicKey)
          || !(((IAIKPKCS11PublicKey) key).getKeyObject() instanceof DSAPublicKey)) {
        throw new InvalidKeySpecException("For this key spec, the key must be a DSA IAIKPKCS11PublicKey.");
      }
      DSAPublicKey keyObject = (DSAPublicKey) ((IAIKPKCS11PublicKey) key).getKeyObject();
      // DSAPublicKeySpec takes (y, p, q, g), which is why the key value comes first. If any
      // attribute is absent or sensitive, extract throws and no spec is built.
      KeySpec spec = new DSAPublicKeySpec(extract(keyObject.getValue()), extract(keyObject.getPrime()),
          extract(keyObject.getSubprime()), extract(keyObject.getBase()));
      // For X509EncodedKeySpec, the DSA spec is turned into a software key and that key's encoding
      // is wrapped.
      return keySpecClass.equals(DSAPublicKeySpec.class) ? spec : encodedKeySpec(spec, true);
    }
    if (keySpecClass.equals(DSAPrivateKeySpec.class) || keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
      if (!(key instanceof IAIKPKCS11PrivateKey)
          || !(((IAIKPKCS11PrivateKey) key).getKeyObject() instanceof DSAPrivateKey)) {
        throw new InvalidKeySpecException("For this key spec, the key must be a DSA IAIKPKCS11PrivateKey.");
      }
      DSAPrivateKey keyObject = (DSAPrivateKey) ((IAIKPKCS11PrivateKey) key).getKeyObject();
      // If the token marks the private value as sensitive, extract throws
      // NonExtractableComponentException, so neither DSAPrivateKeySpec nor PKCS8EncodedKeySpec can
      // be returned.
      KeySpec spec = new DSAPrivateKeySpec(extract(keyObject.getValue()), extract(keyObject.getPrime()),
          extract(keyObject.getSubprime()), extract(keyObject.getBase()));
      return keySpecClass.equals(DSAPrivateKeySpec.class) ? spec : encodedKeySpec(spec, false);
    }
    throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either DSAPublicKeySpec, "
        + "DSAPrivateKeySpec, X509EncodedKeySpec or PKCS8EncodedKeySpec.");
  }

  /**
   * Takes the PKCS#11 key spec and returns the software key spec inside.
   */
  protected KeySpec setKeySpec(KeySpec keySpec) {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
          + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    // The spec is stored in instance state so that createTemplate, which each generate method
    // calls later, can read its key template. Each generate call replaces the previously stored
    // spec.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    return pkcs11KeySpec_.getKeySpec();
  }

  /**
   * Joins the attributes of the key object with those of the key spec's template.
   */
  protected GenericTemplate createTemplate(iaik.pkcs.pkcs11.objects.Object keyObject) {
    GenericTemplate template = new GenericTemplate();
    // Only attributes that are present are copied, so unset attributes of either object stay out
    // of the template.
    template.addAllPresentAttributes(keyObject);
    if (pkcs11KeySpec_.getKeyTemplate() != null) {
      template.addAllPresentAttributes(pkcs11KeySpec_.getKeyTemplate());
    }
    return template;
  }

  /**
   * Decodes an encoded key spec into the given key spec class with the software delegate.
   */
  protected KeySpec softwareKeySpec(KeySpec encodedKeySpec, Class keySpecClass) throws InvalidKeySpecException {
    // The delegate is created on first use; this decode path and encodedKeySpec both reuse it.
    if (softwareDelegate_ == null) initializeSoftwareDelegate();
    // An X.509 spec is decoded as a public key and any other spec as a private key. The only other
    // kind passed in here is PKCS#8.
    Key key = (encodedKeySpec instanceof X509EncodedKeySpec)
        ? (Key) softwareDelegate_.generatePublic(encodedKeySpec)
        : (Key) softwareDelegate_.generatePrivate(encodedKeySpec);
    return softwareDelegate_.getKeySpec(key, keySpecClass);
  }

  /**
   * Encodes a DSA key spec with the software delegate.
   */
  protected KeySpec encodedKeySpec(KeySpec spec, boolean isPublic) throws InvalidKeySpecException {
    if (softwareDelegate_ == null) initializeSoftwareDelegate();
    // isPublic selects the X.509 encoding for a public key and the PKCS#8 encoding for a private
    // key.
    return isPublic
        ? (KeySpec) new X509EncodedKeySpec(softwareDelegate_.generatePublic(spec).getEncoded())
        : (KeySpec) new PKCS8EncodedKeySpec(softwareDelegate_.generatePrivate(spec).getEncoded());
  }

  /**
   * Gets the value of a key component, if the token reveals it.
   */
  protected BigInteger extract(ByteArrayAttribute attribute) throws NonExtractableComponentException {
    // A missing attribute raises the runtime IAIKPkcs11Exception, not an InvalidKeySpecException,
    // so callers of getKeySpec see it unchecked.
    if (!attribute.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess this attribute: " + attribute);
    }
    if (attribute.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's attribute is sensitive: " + attribute);
    }
    // Signum 1 reads the bytes as an unsigned magnitude: a single byte 0x80 gives 128, not -128.
    return new BigInteger(1, attribute.getByteArrayValue());
  }

}
