/*
 * Converts between JCA RSA key specifications and PKCS#11 RSA key objects for the PKCS11KeyFactory
 * base class. pkcs11GeneratePrivate and pkcs11GeneratePublic unwrap a PKCS11KeySpec and take
 * either a numeric RSA spec or a DER-encoded PKCS#8 or X.509 structure, turning it into unsigned
 * byte arrays. They fill an RSAPrivateKey or RSAPublicKey template, merge in any extra template
 * carried by the spec, and hand the result to createKey. pkcs11GetKeySpec goes the other way: it
 * reads the attributes of a PKCS#11 key object, checks through one of the three verify methods
 * that every needed attribute is present and not sensitive, and rebuilds a numeric spec or a DER
 * encoding. Both generate methods store the unwrapped spec in the field pkcs11KeySpec_, so each
 * call on an instance overwrites what the previous call left there.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN1;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA implementation of the <code>PKCS11KeyFactory</code>.
 * 
 */
public class RsaKeyFactory
    extends PKCS11KeyFactory
{

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;

  /**
   * PKCS#1 version definition.
   */
  public static final int PKCS1_VERSION = 0;

  /**
   * Name of this key factory.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "RSA";

  /**
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeyFactory#getAlgorithmName()
   */
  protected String getAlgorithmName () {
    // getSoftwareDelegateAlgorithm reads the same field, so changing KEY_FACTORY_ALGORITHM_NAME
    // changes both names at once.
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeyFactory#getSoftwareDelegateAlgorithm()
   */
  protected String getSoftwareDelegateAlgorithm() {
    // Returns whatever KEY_FACTORY_ALGORITHM_NAME holds at the time of the call, the same value
    // getAlgorithmName reports.
    return KEY_FACTORY_ALGORITHM_NAME;
  }

  /**
   * Creates a private key from the given <code>PKCS11KeySpec</code>.
   * 
   * @param keySpec
   *          The key spec.
   * @return The private key.
   * @throws InvalidKeySpecException
   *           If this factory cannot create a private key object from the given key spec.
   */
  protected PrivateKey pkcs11GeneratePrivate (final KeySpec keySpec) 
      throws InvalidKeySpecException {
    // Only modulus and privateExponent are assigned on every accepted path. The other six stay
    // null for a plain RSAPrivateKeySpec, and the null checks further down use that to decide
    // which attributes go into the template.
    byte[] modulus, privateExponent, publicExponent = null, prime1 = null, prime2 = null,
        exponent1 = null, exponent2 = null, coefficient = null;
    KeySpec ks;

    // A null spec fails with NullPointerException and a spec of any type other than PKCS11KeySpec
    // fails with IllegalArgumentException, both before the field is written. Only an unsupported
    // inner spec yields InvalidKeySpecException.
    if (keySpec == null)
      throw new NullPointerException("Argument \"keySpec\" must not be null.");

    if (!(keySpec instanceof PKCS11KeySpec))
      throw new IllegalArgumentException
        ("Argument \"keySpec\" must be of instance " +
         "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

    // The wrapper is kept in pkcs11KeySpec_ and read again near the end of the method for its
    // extra key template.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    // The wrapped JCA spec decides the path: RSAPrivateKeySpec (with its CRT subclass) or
    // PKCS8EncodedKeySpec. Anything else, including a null inner spec, fails every instanceof test
    // and ends in InvalidKeySpecException.
    ks = pkcs11KeySpec_.getKeySpec();

    // check if the actual key spec in the PKCS11KeySpec is valid
    if (ks instanceof RSAPrivateKeySpec) {
       // check for CRT private key spec
      if (ks instanceof RSAPrivateCrtKeySpec) {
        // The CRT subclass is tested inside the RSAPrivateKeySpec branch because it also passes
        // that test. All eight values are converted with Util.unsignedBigIntergerToByteArray, the
        // byte form the template attributes take.
        RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) ks;
        modulus = Util.unsignedBigIntergerToByteArray(spec.getModulus());
        privateExponent = Util.unsignedBigIntergerToByteArray
          (spec.getPrivateExponent());
        publicExponent = Util.unsignedBigIntergerToByteArray
          (spec.getPublicExponent());
        prime1 = Util.unsignedBigIntergerToByteArray(spec.getPrimeP());
        prime2 = Util.unsignedBigIntergerToByteArray(spec.getPrimeQ());
        exponent1 = Util.unsignedBigIntergerToByteArray
          (spec.getPrimeExponentP());
        exponent2 = Util.unsignedBigIntergerToByteArray
          (spec.getPrimeExponentQ());
        coefficient = Util.unsignedBigIntergerToByteArray
          (spec.getCrtCoefficient());
      } else {
        // A non-CRT spec only yields modulus and private exponent, so the public exponent and the
        // five CRT parts stay null and are left out of the template.
        RSAPrivateKeySpec spec = (RSAPrivateKeySpec) ks;
        modulus = Util.unsignedBigIntergerToByteArray(spec.getModulus());
        privateExponent = Util.unsignedBigIntergerToByteArray
          (spec.getPrivateExponent());
      }
    } else if (ks instanceof PKCS8EncodedKeySpec) {
      final PKCS8EncodedKeySpec encodedKeySpec = (PKCS8EncodedKeySpec)ks;
      // getEncoded returns the DER PrivateKeyInfo: a SEQUENCE of version, algorithm identifier and
      // an OCTET STRING that holds the PKCS#1 RSAPrivateKey encoding.
      final byte[] encodedFormat = encodedKeySpec.getEncoded();
      final ASN1 asn1;
      final byte[] keyBytes;
      final ASN1 rsaKey;
      
      try {
        asn1 = new ASN1(encodedFormat);
        // Component 2 of PrivateKeyInfo is the OCTET STRING. Its value is the inner DER encoding,
        // which is parsed again as an ASN1 object of its own.
        keyBytes = (byte[])(asn1.getComponentAt(2).getValue());
        rsaKey = new ASN1(keyBytes);
        // In the PKCS#1 RSAPrivateKey SEQUENCE, component 0 is the version, so the numbers start
        // at index 1 in the order n, e, d, p, q, dP, dQ, qInv. pkcs11GetKeySpec writes its
        // PKCS8EncodedKeySpec in this same order, so its output parses here.
        final BigInteger
          modulusInt = (BigInteger)rsaKey.getComponentAt(1).getValue(),
          pubExpInt = (BigInteger)rsaKey.getComponentAt(2).getValue(),
          privExpInt = (BigInteger)rsaKey.getComponentAt(3).getValue(),
          prime1Int = (BigInteger)rsaKey.getComponentAt(4).getValue(),
          prime2Int = (BigInteger)rsaKey.getComponentAt(5).getValue(),
          exp1Int = (BigInteger)rsaKey.getComponentAt(6).getValue(),
          exp2Int = (BigInteger)rsaKey.getComponentAt(7).getValue(),
          crtCoeffInt =(BigInteger)rsaKey.getComponentAt(8).getValue();
        // The PKCS#8 path fills all eight arrays, so the resulting template also carries the
        // public exponent and all CRT attributes.
        modulus = Util.unsignedBigIntergerToByteArray(modulusInt);
        privateExponent = Util.unsignedBigIntergerToByteArray(privExpInt);
        publicExponent = Util.unsignedBigIntergerToByteArray(pubExpInt);
        prime1 = Util.unsignedBigIntergerToByteArray(prime1Int);
        prime2 = Util.unsignedBigIntergerToByteArray(prime2Int);
        exponent1 = Util.unsignedBigIntergerToByteArray(exp1Int);
        exponent2 = Util.unsignedBigIntergerToByteArray(exp2Int);
        coefficient = Util.unsignedBigIntergerToByteArray(crtCoeffInt);
      } catch (CodingException ce) {
        // Only CodingException is turned into InvalidKeySpecException here, with the cause's text
        // kept in the message.
        throw new InvalidKeySpecException
          ("The private key spec could not be parsed: " + ce.toString());
      }
    } else {
      // Reached when the wrapped spec is neither an RSAPrivateKeySpec nor a PKCS8EncodedKeySpec,
      // including when getKeySpec returned null.
      throw new InvalidKeySpecException
        ("The actual key spec inside the given PKCS11KeySpec must be of " +
         "type java.security.spec.RSAPrivateKeySpec.");
    }
        
    // The typed RSAPrivateKey template is used to set attributes by name. Its present attributes
    // are then copied into a GenericTemplate, which is what createKey receives.
    GenericTemplate rsaPrivateKeyObject = new GenericTemplate();
    RSAPrivateKey privateKeyTemplate;

    // same procedure for RSA and RSA CRT private keys
    privateKeyTemplate = new RSAPrivateKey();
    // Set unconditionally because every path that reaches this point has assigned both arrays.
    privateKeyTemplate.getModulus().setByteArrayValue(modulus);
    privateKeyTemplate.getPrivateExponent().setByteArrayValue(privateExponent);
    // Null only for a plain RSAPrivateKeySpec, which carries no public exponent.
    if (publicExponent != null)
      privateKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);

    // The CRT attributes are set all together or not at all. The two input paths give either all
    // five or none of them.
    if ((prime1 != null) && (prime2 != null) && (exponent1 != null)
        && (exponent2 != null) && (coefficient != null)) {
      privateKeyTemplate.getPrime1().setByteArrayValue(prime1);
      privateKeyTemplate.getPrime2().setByteArrayValue(prime2);
      privateKeyTemplate.getExponent1().setByteArrayValue(exponent1);
      privateKeyTemplate.getExponent2().setByteArrayValue(exponent2);
      privateKeyTemplate.getCoefficient().setByteArrayValue(coefficient);
    }
    // Copies the attributes of the typed template that are present, which include the ones given
    // values above.
    rsaPrivateKeyObject.addAllPresentAttributes(privateKeyTemplate);

    // check whether a variable generic template has been added
    iaik.pkcs.pkcs11.objects.Object variableTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (variableTemplate != null) {
      // Extra attributes from the spec's own template are added into the same GenericTemplate
      // after the key material.
      rsaPrivateKeyObject.addAllPresentAttributes(variableTemplate);
    }

    // createKey builds the key object from the combined template, and its result is cast to
    // PrivateKey.
    return (PrivateKey) createKey(rsaPrivateKeyObject);
  }

  /**
   * Creates a public key from the given <code>PKCS11KeySpec</code>.
   * 
   * @param keySpec
   *          The key spec.
   * @return The public key.
   * @throws InvalidKeySpecException
   *           If this factory cannot create a public key object from the given key spec.
   */
  protected PublicKey pkcs11GeneratePublic (final KeySpec keySpec)
      throws InvalidKeySpecException {
    // Both arrays are assigned on every path that does not throw, so no null checks are needed
    // before the template is filled.
    byte[] modulus, publicExponent;
    KeySpec ks;

    // Same argument checks and storing of the wrapper in pkcs11KeySpec_ as in
    // pkcs11GeneratePrivate.
    if (keySpec == null)
      throw new NullPointerException("Argument \"keySpec\" must not be null.");

    if (!(keySpec instanceof PKCS11KeySpec))
      throw new IllegalArgumentException
        ("Argument \"keySpec\" must be of instance " +
         "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
    // Accepts an RSAPublicKeySpec or an X509EncodedKeySpec. Any other inner spec, or null, ends in
    // InvalidKeySpecException.
    ks = pkcs11KeySpec_.getKeySpec();

    // check if the actual key spec in the PKCS11KeySpec is valid
    if (ks instanceof RSAPublicKeySpec) {
      RSAPublicKeySpec spec = (RSAPublicKeySpec) ks;
      modulus = Util.unsignedBigIntergerToByteArray(spec.getModulus());
      publicExponent = Util.unsignedBigIntergerToByteArray
        (spec.getPublicExponent());
    } else if (ks instanceof X509EncodedKeySpec) {
      final X509EncodedKeySpec encodedKeySpec = (X509EncodedKeySpec)ks;
      // getEncoded returns the DER SubjectPublicKeyInfo: a SEQUENCE of the algorithm identifier
      // and a BIT STRING holding the PKCS#1 RSAPublicKey.
      final byte[] encodedFormat = encodedKeySpec.getEncoded();
      final ASN1 asn1;
      final byte[] keyBytes;
      final ASN1 rsaKey;
      
      try {
        asn1 = new ASN1(encodedFormat);
        // Component 1 is the BIT STRING, whose value is cast to byte[] and parsed as the inner
        // SEQUENCE. That SEQUENCE has no version field, so the modulus sits at index 0 and the
        // public exponent at index 1.
        keyBytes = (byte[])(asn1.getComponentAt(1).getValue());
        rsaKey = new ASN1(keyBytes);
        final BigInteger
          modulusInt = (BigInteger)rsaKey.getComponentAt(0).getValue(),
          pubExpInt = (BigInteger)rsaKey.getComponentAt(1).getValue();
        modulus = Util.unsignedBigIntergerToByteArray(modulusInt);
        publicExponent = Util.unsignedBigIntergerToByteArray(pubExpInt);
      } catch (CodingException ce) {
        throw new InvalidKeySpecException
          ("The public key spec could not be parsed: " + ce.toString());
      }
    } else {
      throw new InvalidKeySpecException
        ("The actual key spec inside the given PKCS11KeySpec must be of " +
         "type java.security.spec.RSAPublicKeySpec.");
    }

    // Only modulus and public exponent come from the spec; any further attributes come from the
    // variable template below.
    RSAPublicKey rsaPublicKeyTemplate = new RSAPublicKey();
    rsaPublicKeyTemplate.getModulus().setByteArrayValue(modulus);
    rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
    GenericTemplate rsaPublicKeyObject = new GenericTemplate();
    rsaPublicKeyObject.addAllPresentAttributes(rsaPublicKeyTemplate);

    // check whether a variable generic template has been added
    iaik.pkcs.pkcs11.objects.Object variableTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (variableTemplate != null) {
      // As in pkcs11GeneratePrivate, the spec's extra template is added after the key values.
      rsaPublicKeyObject.addAllPresentAttributes(variableTemplate);
    }
    return (PublicKey) createKey(rsaPublicKeyObject);
  }

  /**
   * Returns a key spec of the requested class for the given PKCS#11 RSA key.
   * 
   * @param key
   *          The key.
   * @param keySpecClass
   *          The class of the requested key spec.
   * @return The key spec.
   * @throws InvalidKeySpecException
   *           If the key or the requested key spec class is not supported.
   */
  protected KeySpec pkcs11GetKeySpec (final Key key,
                            final Class keySpecClass) throws InvalidKeySpecException
  {
    // The requested class is matched with equals, not instanceof, so exactly five classes are
    // accepted and a subclass of any of them falls to the final else. Asking for RSAPrivateKeySpec
    // returns only modulus and private exponent, even when the key holds CRT parts.
    byte[] modulus;
    byte[] publicExponent;
    byte[] privateExponent;

    // Both arguments are checked for null before the requested class is matched.
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");

    if (keySpecClass == null)
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");

    // Each branch either assigns result or throws, so the method never returns null.
    KeySpec result = null;

    if (keySpecClass.equals(RSAPublicKeySpec.class))
    {
      // check if the actual key in the PKCS11Key is valid
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        // A public key wrapper is required here; passing a private key gives
        // InvalidKeySpecException rather than a derived public spec.
        throw new InvalidKeySpecException("For this factory, the key must be "
              + "a IAIKPKCS11PublicKey to get a RSAPublicKeySpec.");
      }
      IAIKPKCS11PublicKey pkcs11PubKey = (IAIKPKCS11PublicKey) key;
      // The wrapper's PKCS#11 key object must itself be an RSA public key; otherwise the object's
      // string form goes into the message.
      iaik.pkcs.pkcs11.objects.Key pubKey = pkcs11PubKey.getKeyObject();

      if (!(pubKey instanceof RSAPublicKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA "
              + "keys, but the PKCS#11 key object in the given key is: "
              + pubKey);
      }

      RSAPublicKey rsaPublicKey = (RSAPublicKey) pubKey;

      // Throws before any value is read if the modulus or public exponent is absent or marked
      // sensitive.
      verifyPublicKeyExtractable(rsaPublicKey);

      ByteArrayAttribute modulusAttribute = rsaPublicKey.getModulus();
      ByteArrayAttribute publicExponentAttribute = rsaPublicKey.getPublicExponent();

      modulus = modulusAttribute.getByteArrayValue();
      publicExponent = publicExponentAttribute.getByteArrayValue();

      // Signum 1 reads the attribute bytes as a positive big-endian number. For example, the
      // single byte 0x80 gives 128, where new BigInteger(byte[]) would give -128.
      result = new java.security.spec.RSAPublicKeySpec(new BigInteger(1, modulus),
                                             new BigInteger(1, publicExponent));

    } else if (keySpecClass.equals(RSAPrivateKeySpec.class))
    {
      // check if the actual key in the PKCS11Key is valid
      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException(
          "For this factory, the key must be a IAIKPKCS11PrivateKey to get a "
           + "RSAPrivateKeySpec.");
      }

      IAIKPKCS11PrivateKey pkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
      iaik.pkcs.pkcs11.objects.Key privateKey = pkcs11PrivateKey
          .getKeyObject();
      if (!(privateKey instanceof RSAPrivateKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA "
              + "keys, but the PKCS#11 key object in the given key is: "
              + privateKey);
      }
      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;

      // Only modulus and private exponent are checked, so a key whose CRT parts are sensitive can
      // still produce this spec.
      verifyPrivateKeyExtractable(rsaPrivateKey);

      ByteArrayAttribute modulusAttribute = rsaPrivateKey.getModulus();
      ByteArrayAttribute privateExponentAttribute = rsaPrivateKey.getPrivateExponent();

      modulus = modulusAttribute.getByteArrayValue();
      privateExponent = privateExponentAttribute.getByteArrayValue();

      // Uses the same unsigned conversion as the public branch; none of the CRT attributes are
      // read.
      result = new java.security.spec.RSAPrivateKeySpec
        (new BigInteger(1, modulus), new BigInteger(1, privateExponent));

    } else if (keySpecClass.equals(RSAPrivateCrtKeySpec.class))
    {
      // check if the actual key in the PKCS11Key is valid
      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be "
              + "a IAIKPKCS11PrivateKey to get a RSAPrivateCrtKeySpec.");
      }

      IAIKPKCS11PrivateKey pkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
      iaik.pkcs.pkcs11.objects.Key privateKey = pkcs11PrivateKey
          .getKeyObject();

      if (!(privateKey instanceof RSAPrivateKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA "
              + "keys, but the PKCS#11 key object in the given key is: "
              + privateKey);
      }

      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;

      // All eight attributes must be present and non-sensitive. The PKCS#8 branch uses the same
      // check because it writes the same eight values.
      verifyPrivateCRTKeyExtractable(rsaPrivateKey);

      ByteArrayAttribute modulusAttribute = rsaPrivateKey.getModulus();
      ByteArrayAttribute privateExponentAttribute = rsaPrivateKey.getPrivateExponent();
      ByteArrayAttribute publicExponentAttribute = rsaPrivateKey.getPublicExponent();
      ByteArrayAttribute prime1Attribute = rsaPrivateKey.getPrime1();
      ByteArrayAttribute prime2Attribute = rsaPrivateKey.getPrime2();
      ByteArrayAttribute exponent1Attribute = rsaPrivateKey.getExponent1();
      ByteArrayAttribute exponent2Attribute = rsaPrivateKey.getExponent2();
      ByteArrayAttribute coefficientAttribute = rsaPrivateKey.getCoefficient();

      modulus = modulusAttribute.getByteArrayValue();
      privateExponent = privateExponentAttribute.getByteArrayValue();
      publicExponent = publicExponentAttribute.getByteArrayValue();
      byte[] prime1 = prime1Attribute.getByteArrayValue();
      byte[] prime2 = prime2Attribute.getByteArrayValue();
      byte[] exponent1 = exponent1Attribute.getByteArrayValue();
      byte[] exponent2 = exponent2Attribute.getByteArrayValue();
      byte[] coefficient = coefficientAttribute.getByteArrayValue();

      // The JCA constructor takes n, e, d, p, q, dP, dQ, qInv, which is why publicExponent is
      // passed before privateExponent here although it was read after it.
      result = new java.security.spec.RSAPrivateCrtKeySpec
        (new BigInteger(1, modulus), new BigInteger(1, publicExponent),
         new BigInteger(1, privateExponent), new BigInteger(1, prime1),
         new BigInteger(1, prime2), new BigInteger(1, exponent1),
         new BigInteger(1, exponent2), new BigInteger(1, coefficient));
           
    } else if (keySpecClass.equals(X509EncodedKeySpec.class))
    {
      // check if the actual key in the PKCS11Key is valid
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be "
              + "a IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");
      }
      
      final IAIKPKCS11PublicKey pkcs11PubKey = (IAIKPKCS11PublicKey) key;
      final iaik.pkcs.pkcs11.objects.Key pubKey = pkcs11PubKey.getKeyObject();

      if (!(pubKey instanceof RSAPublicKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA "
              + "keys, but the PKCS#11 key object in the given key is: "
              + pubKey);
      }

      final RSAPublicKey rsaPublicKey = (RSAPublicKey) pubKey;

      verifyPublicKeyExtractable(rsaPublicKey);

      final ByteArrayAttribute
        modulusAttribute = rsaPublicKey.getModulus();
      final ByteArrayAttribute
        publicExponentAttribute = rsaPublicKey.getPublicExponent();

      // Read only after verifyPublicKeyExtractable has passed, so both arrays come from present,
      // non-sensitive attributes.
      modulus = modulusAttribute.getByteArrayValue();
      publicExponent = publicExponentAttribute.getByteArrayValue();

      final byte[] encoding;
      
      try {
        // The rsaEncryption constant is cloned, and the copy is what gets encoded into the outer
        // SEQUENCE.
        final AlgorithmID algID = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
        final SEQUENCE rsaPublicKeySeq = new SEQUENCE();
        // The inner SEQUENCE of modulus and public exponent is the PKCS#1 RSAPublicKey. It is
        // encoded to bytes first because the BIT STRING carries its DER bytes, not the ASN.1
        // object.
        rsaPublicKeySeq.addComponent(new INTEGER(new BigInteger(1, modulus)));
        rsaPublicKeySeq.addComponent(new INTEGER
                                     (new BigInteger(1, publicExponent)));
        final byte[] rsaPublicKeyEncoding = (new ASN1(rsaPublicKeySeq)).toByteArray();
        // The outer SubjectPublicKeyInfo holds the algorithm identifier, then the BIT STRING. This
        // is the layout pkcs11GeneratePublic parses when it reads the key from component 1.
        final SEQUENCE x509EncodedPublicKeySeq = new SEQUENCE();
        x509EncodedPublicKeySeq.addComponent(algID.toASN1Object());
        x509EncodedPublicKeySeq.addComponent(new BIT_STRING(rsaPublicKeyEncoding));
        // DerCoder produces the DER form; a CodingException anywhere in this block becomes
        // InvalidKeySpecException.
        encoding = DerCoder.encode(x509EncodedPublicKeySeq);
      } catch (CodingException ce) {
        throw new InvalidKeySpecException
          ("Error during encoding of RSA public key: " + ce.toString());
      }
      
      result = new X509EncodedKeySpec(encoding);
      
    } else if (keySpecClass.equals(PKCS8EncodedKeySpec.class))
    {
      // check if the actual key in the PKCS11Key is valid
      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException(
          "For this factory, the key must be a IAIKPKCS11PrivateKey to get a "
           + "PKCS8EncodedKeySpec.");
      }

      final IAIKPKCS11PrivateKey pkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
      final iaik.pkcs.pkcs11.objects.Key privateKey = pkcs11PrivateKey
          .getKeyObject();
      if (!(privateKey instanceof RSAPrivateKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA "
              + "keys, but the PKCS#11 key object in the given key is: "
              + privateKey);
      }
      
      final RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;

      // Needs the full CRT check because the PKCS#1 structure written below has a field for each
      // of the eight values.
      verifyPrivateCRTKeyExtractable(rsaPrivateKey);

      final ByteArrayAttribute
        modulusAttribute = rsaPrivateKey.getModulus();
      final ByteArrayAttribute
        privateExponentAttribute = rsaPrivateKey.getPrivateExponent();
      final ByteArrayAttribute
        publicExponentAttribute = rsaPrivateKey.getPublicExponent();
      final ByteArrayAttribute
        prime1Attribute = rsaPrivateKey.getPrime1();
      final ByteArrayAttribute
        prime2Attribute = rsaPrivateKey.getPrime2();
      final ByteArrayAttribute
        exponent1Attribute = rsaPrivateKey.getExponent1();
      final ByteArrayAttribute
        exponent2Attribute = rsaPrivateKey.getExponent2();
      final ByteArrayAttribute
        coefficientAttribute = rsaPrivateKey.getCoefficient();

      // Read only after the full check, so none of these eight arrays comes from an absent or
      // sensitive attribute.
      modulus = modulusAttribute.getByteArrayValue();
      privateExponent = privateExponentAttribute.getByteArrayValue();
      publicExponent = publicExponentAttribute.getByteArrayValue();
      final byte[] prime1 = prime1Attribute.getByteArrayValue();
      final byte[] prime2 = prime2Attribute.getByteArrayValue();
      final byte[] exponent1 = exponent1Attribute.getByteArrayValue();
      final byte[] exponent2 = exponent2Attribute.getByteArrayValue();
      final byte[]
        coefficient = coefficientAttribute.getByteArrayValue();

      final byte[] encoding;
      
      try {
        final AlgorithmID algID = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
        final SEQUENCE rsaPrivateKeySeq = new SEQUENCE();
        // The inner RSAPrivateKey starts with version PKCS1_VERSION, which is 0, followed by n, e,
        // d, p, q, dP, dQ, qInv. pkcs11GeneratePrivate reads these back from indices 1 to 8.
        rsaPrivateKeySeq.addComponent(new INTEGER(PKCS1_VERSION));
        rsaPrivateKeySeq.addComponent(new INTEGER(new BigInteger(1, modulus)));
        rsaPrivateKeySeq.addComponent(new INTEGER
                                      (new BigInteger(1, publicExponent)));
        rsaPrivateKeySeq.addComponent(new INTEGER
                                      (new BigInteger(1, privateExponent)));
        rsaPrivateKeySeq.addComponent(new INTEGER(new BigInteger(1, prime1)));
        rsaPrivateKeySeq.addComponent(new INTEGER(new BigInteger(1, prime2)));
        rsaPrivateKeySeq.addComponent(new INTEGER
                                      (new BigInteger(1, exponent1)));
        rsaPrivateKeySeq.addComponent(new INTEGER
                                      (new BigInteger(1, exponent2)));
        rsaPrivateKeySeq.addComponent(new INTEGER
                                      (new BigInteger(1, coefficient)));
        final byte[] rsaPrivateKeyEncoding = (new ASN1(rsaPrivateKeySeq)).toByteArray();
        final SEQUENCE pkcs8EncodedPrivateKeySeq = new SEQUENCE();
        // The PrivateKeyInfo holds the version, the algorithm identifier, then the inner encoding
        // wrapped as an OCTET STRING at index 2, which is where pkcs11GeneratePrivate looks for
        // it.
        pkcs8EncodedPrivateKeySeq.addComponent(new INTEGER(PKCS8_VERSION));
        pkcs8EncodedPrivateKeySeq.addComponent(algID.toASN1Object());
        pkcs8EncodedPrivateKeySeq.addComponent(new OCTET_STRING(rsaPrivateKeyEncoding));
        encoding = DerCoder.encode(pkcs8EncodedPrivateKeySeq);
      } catch (CodingException ce) {
        throw new InvalidKeySpecException
          ("Error during encoding of RSA private key: " + ce.toString());
      }
      
      result = new PKCS8EncodedKeySpec(encoding);
      
    } else {
      // Any other class ends here, including subclasses of the five accepted ones.
      throw new InvalidKeySpecException("The given key spec class is invalid. "
        + "It must be of either RSAPublicKeySpec, X509EncodedKeySpec, "
        + "RSAPrivateKeySpec, RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec.");
    }

    return result;
  }

  /**
   * Verify that the given key is extractable.
   * 
   * @param key
   *          The <code>RSAPrivateKey</code> key.
   * @throws NonExtractableComponentException
   *           If the key is not extractable.
   * @throws IAIKPkcs11Exception
   *           If a critical PKCS#11 attribute is missing.
   */
  protected void verifyPrivateCRTKeyExtractable (final RSAPrivateKey key)
      throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    // Every presence check runs before any sensitivity check. A missing attribute is therefore
    // reported as IAIKPkcs11Exception even if another attribute is also sensitive.
    Attribute modulusAttribute = key.getModulus();
    Attribute privateExponentAttribute = key.getPrivateExponent();
    Attribute publicExponentAttribute = key.getPublicExponent();
    Attribute prime1Attribute = key.getPrime1();
    Attribute prime2Attribute = key.getPrime2();
    Attribute exponent1Attribute = key.getExponent1();
    Attribute exponent2Attribute = key.getExponent2();
    Attribute coefficientAttribute = key.getCoefficient();
    
    // A missing attribute means the key object cannot supply the spec at all. This is reported
    // with a different exception from an attribute that exists but is sensitive.
    if (!modulusAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a modulus attribute.");

    if (!privateExponentAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a private exponent attribute.");

    if (!publicExponentAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a public exponent attribute.");

    if (!prime1Attribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a prime 1 attribute.");

    if (!prime2Attribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a prime 2 attribute.");

    if (!exponent1Attribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a exponent 1 attribute.");

    if (!exponent2Attribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a exponent 2 attribute.");

    if (!coefficientAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a CRT coefficent attribute.");

    // Sensitivity is checked attribute by attribute in the same order as presence, so the first
    // sensitive one decides the message.
    if (modulusAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "modulus attribute is sensitive.");

    if (privateExponentAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "private exponent attribute is sensitive.");

    if (publicExponentAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "public exponent attribute is sensitive.");

    if (prime1Attribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "prime 1 attribute is sensitive.");

    if (prime2Attribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "prime 2 attribute is sensitive.");

    if (exponent1Attribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "exponent 1 attribute is sensitive.");

    if (exponent2Attribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "exponent 2 attribute is sensitive.");

    if (coefficientAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "CRT coefficent attribute is sensitive.");

  }

  /**
   * Verify that the given key is extractable.
   * 
   * @param key
   *          The <code>RSAPrivateKey</code> key.
   * @throws NonExtractableComponentException
   *           If the key is not extractable.
   * @throws IAIKPkcs11Exception
   *           If a critical PKCS#11 attribute is missing.
   */
  protected void verifyPrivateKeyExtractable (final RSAPrivateKey key)
      throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    // This is the reduced check used for RSAPrivateKeySpec: only the two values that spec holds
    // are required.
    Attribute modulusAttribute = key.getModulus();
    Attribute privateExponentAttribute = key.getPrivateExponent();
    
    if (!modulusAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a modulus attribute.");

    if (!privateExponentAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a private exponent attribute.");

    // Reached only when both attributes are present; the same present-then-sensitive order as the
    // CRT check applies.
    if (modulusAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "modulus attribute is sensitive.");

    if (privateExponentAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "private exponent attribute is sensitive.");

  }

  /**
   * Verify that the given key is extractable.
   * 
   * @param key
   *          The <code>RSAPublicKey</code> key.
   * @throws NonExtractableComponentException
   *           If the key is not extractable.
   * @throws IAIKPkcs11Exception
   *           If a critical PKCS#11 attribute is missing.
   */
  protected void verifyPublicKeyExtractable (final RSAPublicKey key)
      throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    // Shared by the RSAPublicKeySpec and X509EncodedKeySpec branches, which both need only the
    // modulus and the public exponent.
    Attribute modulusAttribute = key.getModulus();
    Attribute publicExponentAttribute = key.getPublicExponent();
    
    if (!modulusAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a modulus attribute.");

    if (!publicExponentAttribute.isPresent())
      throw new IAIKPkcs11Exception("The PKCS#11 RSA key object does not " +
                         "possess a public exponent attribute.");

    if (modulusAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "modulus attribute is sensitive.");

    if (publicExponentAttribute.isSensitive())
      throw new NonExtractableComponentException("The PKCS#11 RSA key object's " +
                                "public exponent attribute is sensitive.");

  }

}
