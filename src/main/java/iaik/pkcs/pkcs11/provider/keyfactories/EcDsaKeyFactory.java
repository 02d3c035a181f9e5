/*
 * Turns DER-encoded EC keys into key objects created on a PKCS#11 token, and turns such token keys
 * back into DER key specs. For a private key it reads the curve parameters and private value out
 * of a PKCS#8 PrivateKeyInfo. For a public key it reads the parameters and point out of an X.509
 * SubjectPublicKeyInfo. In both cases it puts them into a template, merges the caller's extra
 * attributes, and hands the template to the inherited createKey. Each generate method first stores
 * its spec in the shared pkcs11KeySpec_ field, because createKey opens its session from that
 * field. pkcs11GetKeySpec does the reverse, after checking that the needed attributes are present
 * and not sensitive.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class EcDsaKeyFactory extends PKCS11KeyFactory {

  /**
   * Returned both as the token algorithm name and as the name used to look up the software
   * delegate key factory.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "ECDSA";

  /**
   * Algorithm identifier written into both encodings built by pkcs11GetKeySpec. The parsers in the
   * generate methods read only its parameters and do not compare this OID.
   */
  protected static final ObjectID   OBJECT_ID_EC_KEY        = new ObjectID("1.2.840.10045.2.1");
  
  /**
   * Shared prototype. pkcs11GetKeySpec clones it before setting per-key curve parameters, so those
   * parameters never land on this static instance.
   */
  protected static final AlgorithmID EC_ALGORITHM_ID         = new AlgorithmID(OBJECT_ID_EC_KEY);

  /** ASN.1 version */
  public static final INTEGER EC_PRIVATE_KEY_VERSION  = new INTEGER(1);


  public EcDsaKeyFactory () {
    super ();
  }
  
  protected String getAlgorithmName () {
    return KEY_FACTORY_ALGORITHM_NAME;
  }
  
  
  protected String getSoftwareDelegateAlgorithm () {
    return KEY_FACTORY_ALGORITHM_NAME;
  }
  
  
  /**
   * Accepts only a PKCS11KeySpec that wraps a PKCS8EncodedKeySpec. A null or wrongly typed outer
   * spec raises an unchecked exception, while a wrong inner type or any parse failure raises
   * InvalidKeySpecException.
   */
  protected PrivateKey pkcs11GeneratePrivate (KeySpec keySpec)
    throws InvalidKeySpecException
  {
    
    if (keySpec == null) {
      throw new NullPointerException ("Argument \"keySpec\" must not be null.");
    }
    
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException ("Argument \"keySpec\" must be of instance " +
          "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    
    // Must be set before createKey, since initializeSession reads the token manager and the
    // session kind from this field.
    pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;
    KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
    
    if (!(actualKeySpec instanceof PKCS8EncodedKeySpec)) {
      throw new InvalidKeySpecException ("The actual key spec inside the given PKCS11KeySpec must be of type " +
          "java.security.spec.PKCS8EncodedKeySpec.");
    }
    
    PKCS8EncodedKeySpec pkcs8EncodedKeySpec = (PKCS8EncodedKeySpec)actualKeySpec;

    byte[] ecdsaParams = null;
    byte[] ecValueBytes = null;
    
    try {    
      byte[] keyBytes = pkcs8EncodedKeySpec.getEncoded();
      // The key is read as PrivateKeyInfo: component 0 is the PKCS#8 version, which is not read
      // here; 1 is the AlgorithmID; 2 is an OCTET STRING holding the inner EC private key.
      ASN1 decodedKey = new ASN1 (keyBytes);
      // the second component is the EC algorithm identifier
      ASN1Object ecTypeObjectID = decodedKey.getComponentAt(1);
      AlgorithmID ecdsaAlgorithmID = new AlgorithmID(ecTypeObjectID);
      ASN1Object encodedParams = ecdsaAlgorithmID.getParameter();
      // The parameters, for example a named-curve OID, are re-encoded to DER bytes, the form the
      // PKCS#11 EC params attribute holds.
      ecdsaParams = DerCoder.encode(encodedParams);
      
      // If component 2 is not an OCTET STRING, the ClassCastException is caught below and reported
      // as InvalidKeySpecException.
      OCTET_STRING ecValueContainer = (OCTET_STRING)decodedKey.getComponentAt(2);
      // In this container is an ASN.1 sequence encoded
      byte[] ecValueSequenceBytes = (byte[])ecValueContainer.getValue();
      SEQUENCE ecValueSequence = (SEQUENCE)DerCoder.decode(ecValueSequenceBytes);
      INTEGER version = (INTEGER)ecValueSequence.getComponentAt(0);
      // The inner sequence must carry version 1, compared by numeric value.
      if (!version.getValue().equals(EC_PRIVATE_KEY_VERSION.getValue())) {
        throw new InvalidKeySpecException ("The encoded private key has " +
            "an invalid version field: " + version.toString());
      }
      OCTET_STRING ecValueBytesContainer = (OCTET_STRING)ecValueSequence.getComponentAt(1);
      // Only the private scalar bytes are taken; any later optional components of the inner
      // sequence are ignored.
      ecValueBytes = (byte[])ecValueBytesContainer.getValue();
    } catch (InvalidKeySpecException invalidKeySpecException) {
      // Rethrown as is, so the version message above is not wrapped a second time by the generic
      // catch.
      throw invalidKeySpecException;
    } catch (Exception coderException) {
      throw new InvalidKeySpecException ("The private key spec could not be " +
          "parsed: " + coderException.toString());      
    }
    
    // construct PKCS#11 key object

    ECDSAPrivateKey ecdsaPrivateKey = new ECDSAPrivateKey ();
    ecdsaPrivateKey.getEcdsaParams().setByteArrayValue(ecdsaParams);
    ecdsaPrivateKey.getValue().setByteArrayValue(ecValueBytes);

    // create template from the pkcs11 key
    GenericTemplate template = new GenericTemplate ();
    // The key's own attributes go in before the caller's extra template, whereas
    // pkcs11GeneratePublic adds them after the extras.
    template.addAllPresentAttributes(ecdsaPrivateKey);

    iaik.pkcs.pkcs11.objects.Object additionalTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (additionalTemplate != null) {
      // add additional key attributes supplied
      template.addAllPresentAttributes(additionalTemplate);
    }

    // createKey opens a session per the stored spec, creates the object, releases the session and
    // returns the wrapped provider key.
    return (PrivateKey)createKey(template);
  }

  /**
   * Mirror of pkcs11GeneratePrivate for an X509EncodedKeySpec holding a SubjectPublicKeyInfo,
   * whose component 0 is the AlgorithmID and component 1 the BIT STRING with the encoded point.
   */
  protected PublicKey pkcs11GeneratePublic (KeySpec keySpec)
    throws InvalidKeySpecException
  {

    if (keySpec == null) {
      throw new NullPointerException ("Argument \"keySpec\" must not be null.");
    }
    
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException ("Argument \"keySpec\" must be of instance " +
          "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    
    pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;
    KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
    
    if (!(actualKeySpec instanceof X509EncodedKeySpec)) {
      throw new InvalidKeySpecException ("The actual key spec inside the given PKCS11KeySpec must be of type " +
          "java.security.spec.X509EncodedKeySpec.");
    }
    
    X509EncodedKeySpec x509KeySpec = (X509EncodedKeySpec)actualKeySpec;

    byte[] ecdsaParams = null;
    byte[] ecPointBytes = null;
    
    try {
      byte[] keyBytes = x509KeySpec.getEncoded();
      // parse the SubjectPublicKeyInfo
      ASN1 decodedKey = new ASN1 (keyBytes);
      // the first component is the EC algorithm identifier
      ASN1Object ecTypeObjectID = decodedKey.getComponentAt(0);
      AlgorithmID ecdsaAlgorithmID = new AlgorithmID(ecTypeObjectID);
      ASN1Object encodedParams = ecdsaAlgorithmID.getParameter();
      // Same parameter re-encoding as for private keys, so the public and private key objects of
      // one pair get identical parameter bytes.
      ecdsaParams = DerCoder.encode(encodedParams);
      BIT_STRING pointValue = (BIT_STRING)decodedKey.getComponentAt(1);
      // The raw point is wrapped in a DER OCTET STRING. For example, a 65-byte uncompressed point
      // (0x04 followed by X and Y) becomes 67 bytes: tag 0x04, length 0x41, then the point.
      OCTET_STRING octetString = new OCTET_STRING((byte[])pointValue.getValue());
      ecPointBytes = DerCoder.encode(octetString);
    } catch (Exception coderException) {
      throw new InvalidKeySpecException ("The public key spec could not be " +
                                          "parsed: " + coderException.toString());
    }

    // construct PKCS#11 key object

    ECDSAPublicKey ecdsaPublicKey = new ECDSAPublicKey ();
    ecdsaPublicKey.getEcdsaParams().setByteArrayValue(ecdsaParams);
    ecdsaPublicKey.getEcPoint().setByteArrayValue(ecPointBytes);

    GenericTemplate template = new GenericTemplate();

    iaik.pkcs.pkcs11.objects.Object additionalTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (additionalTemplate != null) {
      // add additional key attributes supplied
      template.addAllPresentAttributes(additionalTemplate);
    }

    // Added last, after the caller's attributes; createObject then receives the merged template.
    template.addAllPresentAttributes(ecdsaPublicKey);

    return (PublicKey)createKey(template);
  }

  
  /**
   * Selects the output by exact class equality, so only X509EncodedKeySpec and PKCS8EncodedKeySpec
   * themselves are accepted, not subclasses. The key must wrap a matching PKCS#11 EC object whose
   * attributes pass the extractability check.
   */
  protected KeySpec pkcs11GetKeySpec (Key key, Class keySpecClass)
    throws InvalidKeySpecException
  {

    if (key == null) {
      throw new NullPointerException ("Argument \"key\" must not be null.");
    }

    if (keySpecClass == null) {
      throw new NullPointerException ("Argument \"keySpecClass\" must not be null.");
    }
  
    KeySpec keySpec = null;
    
    // get the key spec as requested for (public or private)
    if (keySpecClass.equals(X509EncodedKeySpec.class)) {
      
      // extracting a public key spec

      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException ("For this factory, the key must be a " +
            "IAIKPKCS11PublicKey to get an X509EncodedKeySpec.");
      }

      // translate to suitable Pkcs#11 type
      IAIKPKCS11PublicKey ecdsaPublicKey = (IAIKPKCS11PublicKey)key;
      // The token-side object is what carries the attributes; the Java key is only its wrapper.
      iaik.pkcs.pkcs11.objects.Key keyObject = ecdsaPublicKey.getKeyObject();
      
      if (!(keyObject instanceof ECDSAPublicKey)) {
        throw new InvalidKeySpecException ("This factory does only accept ECDSA keys, " +
             "but the PKCS#11 key object in the given key is: " + keyObject);
      }
      ECDSAPublicKey actualKey = (ECDSAPublicKey)keyObject;
      // check if attributes are extractable
      verifyPublicKeyExtractable(actualKey);
      // extract PKCS#11 ECDSA public key attributes
      ByteArrayAttribute ecdsaParamsAttribute = actualKey.getEcdsaParams();
      ByteArrayAttribute ecPointAttribute = actualKey.getEcPoint();
      byte[] ecdsaParams = ecdsaParamsAttribute.getByteArrayValue();
      byte[] ecPoint = ecPointAttribute.getByteArrayValue();
      // encode in ASN.1
      byte[] keyBytes = null;
      try {
        // build the ASN.1 SubjectPublicKeyInfo (X.509)
        AlgorithmID subjectAlgorithm = (AlgorithmID)EC_ALGORITHM_ID.clone();
        // The stored DER parameter bytes are parsed back into an ASN.1 object so they can sit
        // inside the AlgorithmID.
        subjectAlgorithm.setParameter(new ASN1(ecdsaParams).toASN1Object());
        // extract point value as octet string
        ASN1Object ecPointValue = DerCoder.decode(ecPoint);
        if (!ecPointValue.isA(ASN.OCTET_STRING)) {
          // Thrown inside the try block but not caught there, since the catch only handles
          // CodingException; the hex dump of the stored bytes goes into the message.
          throw new InvalidKeySpecException ("The encoded public key value of the PKCS#11 " +
              "key is no OCTET STRING: " + Functions.toHexString(ecPoint));
        }
        OCTET_STRING octetString = (OCTET_STRING)ecPointValue;
        BIT_STRING subjectKey = new BIT_STRING ((byte[])octetString.getValue());
        // construct sequence
        ConstructedType subjectPublicKeyInfo = new SEQUENCE();
        subjectPublicKeyInfo.addComponent(subjectAlgorithm.toASN1Object());
        subjectPublicKeyInfo.addComponent(subjectKey);
        // encode
        keyBytes = DerCoder.encode(subjectPublicKeyInfo);
      } catch (CodingException ce) {
        throw new InvalidKeySpecException ("Error during encoding of ECDSA public key: " +
            ce.toString());
      }
      // create the encoded key spec
      keySpec = new X509EncodedKeySpec (keyBytes);
      
    } else if (keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
      // extracting a private key spec

      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException ("For this factory, the key must be a " +
            "IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
      }

      // translate to suitable Pkcs#11 type
      IAIKPKCS11PrivateKey ecdsaPrivateKey = (IAIKPKCS11PrivateKey)key;
      iaik.pkcs.pkcs11.objects.Key keyObject = ecdsaPrivateKey.getKeyObject();
      
      if (!(keyObject instanceof ECDSAPrivateKey)) {
        throw new InvalidKeySpecException ("This factory does only accept ECDSA keys, " +
             "but the PKCS#11 key object in the given key is: " + keyObject);
      }
      ECDSAPrivateKey actualKey = (ECDSAPrivateKey)keyObject;
      // check if attributes are extractable
      verifyPrivateKeyExtractable(actualKey);
      // extract PKCS#11 ECDSA private key attributes
      ByteArrayAttribute ecdsaParamsAttribute = actualKey.getEcdsaParams();
      ByteArrayAttribute valueAttribute = actualKey.getValue();
      byte[] ecdsaParams = ecdsaParamsAttribute.getByteArrayValue();
      byte[] value = valueAttribute.getByteArrayValue();
      // encode to DER
      byte[] keyBytes = null;
      try {
        // build the ASN.1 PrivateKeyInfo
        AlgorithmID privateKeyAlgorithm = (AlgorithmID)EC_ALGORITHM_ID.clone();
        privateKeyAlgorithm.setParameter(new ASN1(ecdsaParams).toASN1Object());
        ConstructedType privateKeyInfo = new SEQUENCE();
        // Outer PrivateKeyInfo version, 0, taken from the base class constant.
        privateKeyInfo.addComponent(new INTEGER(PKCS8_VERSION));
        privateKeyInfo.addComponent(privateKeyAlgorithm.toASN1Object());
        // build the private key data
        ConstructedType privateKey = new SEQUENCE();
        // Inner version 1, the same value the parser checks. The inner sequence holds only this
        // version and the private value.
        privateKey.addComponent(EC_PRIVATE_KEY_VERSION);
        privateKey.addComponent(new OCTET_STRING(value));
        // The inner sequence is DER-encoded and wrapped in an OCTET STRING, matching what
        // pkcs11GeneratePrivate unwraps at component 2.
        OCTET_STRING privateKeyData = new OCTET_STRING(DerCoder.encode(privateKey));
        privateKeyInfo.addComponent(privateKeyData);
        // encode
        keyBytes = DerCoder.encode(privateKeyInfo);
      } catch (CodingException ce) {
        throw new InvalidKeySpecException ("Error during encoding of ECDSA private key: " +
            ce.toString());
      }
      // create the encoded key spec
      keySpec = new PKCS8EncodedKeySpec(keyBytes);
    } else {
      // Any other requested class, including null-safe but unrelated spec types, ends here.
      throw new InvalidKeySpecException ("The given key spec class is invalid. It must be of either " +
          "X509EncodedKeySpec or PKCS8EncodedKeySpec.");
    }
    
    return keySpec;
  }

  /**
   * Presence is checked before sensitivity and parameters before value, so a missing attribute
   * gives IAIKPkcs11Exception even when the other one is sensitive, and a sensitive one gives
   * NonExtractableComponentException.
   */
  protected void verifyPrivateKeyExtractable(ECDSAPrivateKey ecdsaPrivKey)
    throws NonExtractableComponentException, IAIKPkcs11Exception
  {

    Attribute ecdsaParams = ecdsaPrivKey.getEcdsaParams();
    Attribute value = ecdsaPrivKey.getValue();

    if (!ecdsaParams.isPresent()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 EC key object " +
          "does not possess a parameters attribute.");
    }

    if (!value.isPresent()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 EC key object " +
          "does not possess a private value attribute.");
    }
    
    if (ecdsaParams.isSensitive()) {
      throw new NonExtractableComponentException ("The PKCS#11 EC key object's " +
          "parameters attribute is sensitive.");
    }

    if (value.isSensitive()) {
      throw new NonExtractableComponentException ("The PKCS#11 EC key object's " +
          "private value attribute is sensitive.");
    }
  }
  
  /**
   * Same order of checks as for private keys, with the EC point taking the place of the private
   * value.
   */
  protected void verifyPublicKeyExtractable(ECDSAPublicKey ecdsaPublicKey)
    throws NonExtractableComponentException, IAIKPkcs11Exception
  {

    Attribute ecdsaParamsAttribute = ecdsaPublicKey.getEcdsaParams();
    Attribute ecPointAttribute = ecdsaPublicKey.getEcPoint();
    
    if (!ecdsaParamsAttribute.isPresent()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 EC key object " +
          "does not possess a parameters attribute.");
    }

    if (!ecPointAttribute.isPresent()) {
      throw new IAIKPkcs11Exception ("The PKCS#11 EC key object " +
          "does not possess a point attribute.");
    }

    if (ecdsaParamsAttribute.isSensitive()) {
      throw new NonExtractableComponentException ("The PKCS#11 EC key object's " +
          "parameters attribute is sensitive.");
    }

    if (ecPointAttribute.isSensitive()) {
      throw new NonExtractableComponentException ("The PKCS#11 EC key object's " +
          "point attribute is sensitive.");
    }
  }

}
