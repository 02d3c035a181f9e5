package iaik.pkcs.pkcs11.provider;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509AttributeCertificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the Key Store SPI (Service Provider Interface). Its
 * purpose is to manage the keys and certificates stored on a token. The methods
 * correspond to those of the Key Store API.
 * 
 */
public class TokenKeyStoreSpi extends KeyStoreSpi implements PKCS11EngineClass {

  private static final boolean DEBUG = false;
  /**
   * The key store type.
   */
  public final static String KEY_STORE_TYPE = "TokenKeyStoreSpi";
  /**
   * The corresponding token manager.
   */
  protected TokenManager tokenManager_;
  /**
   * The read session used to read data from the token.
   */
  protected Session readSession_;
  /**
   * The session used to write data to the token.
   */
  protected Session writeSession_;
  /**
   * Hash set containing all the aliases.
   */
  protected HashSet aliases_;
  /**
   * Hash table holding all the keys.
   */
  protected Hashtable keys_;
  /**
   * Hash table holding the certificate chains for user certificates.
   */
  protected Hashtable certificateChains_;
  /**
   * Hash table holding the certificates without key.
   */
  protected Hashtable trustedCertificates_;
  /**
   * Hash table that maps aliases to the corresponding key objects.
   */
  protected Hashtable keyAliasToPkcs11ObjectTable_;
  /**
   * Hash table that maps aliases to the arrays of corresponding certificate
   * objects.
   */
  protected Hashtable certificateChainAliasToPkcs11ObjectsTable_;
  /**
   * Hash table that maps aliases to the corresponding certificate objects.
   */
  protected Hashtable trustedCertificateAliasToPkcs11ObjectTable_;
  /**
   * Is our key store up to date? I.e. is the snapshot we hold a valid snapshot
   * of the current token state?
   */
  protected boolean isUpToDate_;
  /**
   * Use a user session for reading and writing data from and to the token?
   */
  protected boolean useUserSession_;
  /**
   * Information about the token we used most recently.
   */
  protected TokenInfo infoOfRecentToken_;
  /**
   * The last newly generated ID.
   */
  protected byte[] lastNewID_;
  /**
   * Name of the preferrably used support provider.
   */
  protected String supportProviderName_;
  protected Mechanism[] usedMechanisms_;
  protected MechanismInfo[] usedMechanismInfos_;
  /**
   * Set by engineLoad after a successful login, and passed by engineStore as the old PIN.
   */
  protected char[] userPIN_;

  /**
   * Constructor.
   */
  public TokenKeyStoreSpi() {

  }

  /**
   * Constructor.
   *
   * @param tokenManager
   *          The corresponding token manager.
   */
  public TokenKeyStoreSpi(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException(
          "Argument \"tokenManager\" must not be null");
    }
    this.tokenManager_ = tokenManager;
    // initialize needs tokenManager_ to be set, hence this order. It also registers this store
    // with the token manager.
    initialize();
  }

  /**
   * Clear all known tables.
   */
  protected synchronized void clearTables() {
    // The tables exist only after initialize. All seven are cleared together so that aliases and
    // object maps stay consistent.
    aliases_.clear();
    keys_.clear();
    certificateChains_.clear();
    trustedCertificates_.clear();
    keyAliasToPkcs11ObjectTable_.clear();
    certificateChainAliasToPkcs11ObjectsTable_.clear();
    trustedCertificateAliasToPkcs11ObjectTable_.clear();
  }

  /**
   * Create a certificate object on the token.
   *
   * @param certificate
   *          The certificate to be stored on the token.
   * @param id
   *          The value for the CKA_ID attribute. If omitted, a new free id is
   *          created. If <code>id</code> is given, we assume that a free id has
   *          been passed.
   * @param label
   *          The value for the CKA_LABEL attribute.
   * @return A reference to the newly generated certificate.
   * @exception KeyStoreException
   *              If storing the object failed.
   */
  protected synchronized iaik.pkcs.pkcs11.objects.Object
      createCertificate(Certificate certificate, byte[] id, char[] label)
      throws KeyStoreException {
    if (certificate == null) {
      throw new NullPointerException(
          "Argument \"certificate\" must not be null.");
    }
      iaik.pkcs.pkcs11.objects.Object pkcs11Object = null;
    try {
      // Opened before the template is built, because generateNewID searches the token on the write
      // session.
      ensureWriteSession();
    } catch (TokenException e) {
      throw new KeyStoreException(e.toString());
    }

    try {
      if (certificate instanceof X509Certificate) {
        X509PublicKeyCertificate pkcs11Cert;
        iaik.x509.X509Certificate x509Certificate;
        byte[] x509SerialNumberBytes;

        if (certificate instanceof iaik.x509.X509Certificate) {
          x509Certificate = (iaik.x509.X509Certificate)certificate;
        } else { // not of type iaik.x509.X509Certificate
          x509Certificate =
              new iaik.x509.X509Certificate(certificate.getEncoded());
        }
          // create an unique id
          byte[] uniqueId = null;
          // Without a given ID, the start value is the SHA-1 digest of the RSA modulus or the DSA
          // public value, else the certificate's SHA-1 fingerprint. generateNewID then moves it to
          // the first value that no token object uses.
          if (id == null) {
              MessageDigest sha = null;

              PublicKey subjectPublicKey = x509Certificate.getPublicKey();
              if (subjectPublicKey instanceof RSAPublicKey) {
                  RSAPublicKey subjectRSAPublicKey
                          = (RSAPublicKey) subjectPublicKey;
                  // BigInteger.toByteArray gives the two's-complement form, so a modulus whose top
                  // bit is set is hashed with a leading zero byte.
                  byte[] keyBytes = subjectRSAPublicKey.getModulus().toByteArray();
                  if (sha == null) {
                      if (supportProviderName_ != null) {
                          sha = MessageDigest.getInstance("SHA-1", supportProviderName_);
                      } else {
                          sha = MessageDigest.getInstance("SHA-1");
                      }
                  }
                  uniqueId = sha.digest(keyBytes);
              } else if (subjectPublicKey instanceof DSAPublicKey) {
                  DSAPublicKey subjectDSAPublicKey
                          = (DSAPublicKey) subjectPublicKey;
                  byte[] keyBytes = subjectDSAPublicKey.getY().toByteArray();
                  if (sha == null) {
                      if (supportProviderName_ != null) {
                          sha = MessageDigest.getInstance("SHA-1", supportProviderName_);
                      } else {
                          sha = MessageDigest.getInstance("SHA-1");
                      }
                  }
                  uniqueId = sha.digest(keyBytes);
              } else {

                  uniqueId = x509Certificate.getFingerprint("SHA-1");
              }
                uniqueId = generateNewID(uniqueId);
          } else {
              // A given ID is used as it is, with no check that it is free. This lets a user
              // certificate share the ID of its key.
              uniqueId = id;
          }
          pkcs11Cert = new X509PublicKeyCertificate();

        // serial number bytes
        x509SerialNumberBytes = x509Certificate.getSerialNumber().toByteArray();

        // find a label
        Name subjectDN = (Name)x509Certificate.getSubjectDN();
        Name issuerDN = (Name)x509Certificate.getIssuerDN();
        // The default label is the subject common name, then "'s ", then the issuer common name if
        // present, then "Certificate". Example: subject CN "Test User" and issuer CN "Test CA"
        // give "Test User's Test CA Certificate".
        if (label == null)
        {
            String subject = subjectDN.getRDN(ObjectID.commonName);
            String issuer = issuerDN.getRDN(ObjectID.commonName);
            label = (
                    subject + "'s " +
                            ((issuer != null) ? (issuer + " ") : "") +
                            "Certificate"
            ).toCharArray();
        }

        // set the attributes in a template
        X509PublicKeyCertificate certificateTemplate
            = pkcs11Cert;
        // token flag
        certificateTemplate.getToken().setBooleanValue(Boolean.TRUE);
        // Certificates are public token objects, so they can be listed without a user login.
        certificateTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
        // label
        certificateTemplate.getLabel().setCharArrayValue(label);
        // id
        certificateTemplate.getId().setByteArrayValue(uniqueId);
        // subject
        byte[] tmp = subjectDN.getEncoded();
        certificateTemplate.getSubject().setByteArrayValue(tmp);
        // issuer
        tmp = issuerDN.getEncoded();
        certificateTemplate.getIssuer().setByteArrayValue(tmp);
        // serial number
        certificateTemplate.getSerialNumber().setByteArrayValue(
                x509SerialNumberBytes);
        // value
        certificateTemplate.getValue().setByteArrayValue(
                x509Certificate.getEncoded());

        pkcs11Object = pkcs11Cert;
      } else if (certificate instanceof AttributeCertificate) {
        AttributeCertificate attrCert;
        X509AttributeCertificate pkcs11Cert;
          byte[] serialNumberBytes;
          byte[] ownerBytes;
          byte[] acIssuerBytes;
          byte[] attrTypesBytes;

          attrCert =
                (AttributeCertificate)certificate;

          // Attribute certificates get no CKA_ID. They are never linked to a key and come back
          // only as trusted certificate entries.
          label =
                (label != null) ? label : ("Attribute Certificate").toCharArray();
          serialNumberBytes = attrCert.getSerialNumber().toByteArray();
          ownerBytes = DerCoder.encode(
                  attrCert.getHolder().toASN1Object());
          acIssuerBytes = DerCoder.encode(
                attrCert.getIssuer().toASN1Object());
          // CKA_ATTR_TYPES holds the DER SEQUENCE of the attribute type OIDs, in the order the
          // certificate lists them.
          SEQUENCE attrTypesSequence = new SEQUENCE();

          Enumeration attrEnum = attrCert.getAttributes();
          while (attrEnum.hasMoreElements()) {
                Attribute attr = (Attribute)attrEnum.nextElement();
                attrTypesSequence.addComponent(attr.getType());
          }
          attrTypesBytes = DerCoder.encode(attrTypesSequence);

          pkcs11Cert = new X509AttributeCertificate();

          // set the attributes in a template for the new object
          // token flag
          pkcs11Cert.getToken().setBooleanValue(Boolean.TRUE);
          pkcs11Cert.getPrivate().setBooleanValue(Boolean.FALSE);

          // set label
          pkcs11Cert.getLabel().setCharArrayValue(label);

            pkcs11Cert.getOwner().setByteArrayValue(ownerBytes);

          // acIssuer
          pkcs11Cert.getAcIssuer().setByteArrayValue(acIssuerBytes);

          // serial number
          pkcs11Cert.getSerialNumber().setByteArrayValue(serialNumberBytes);

          // attrTypes
          pkcs11Cert.getAttrTypes().setByteArrayValue(attrTypesBytes);

          // value
          pkcs11Cert.getValue().setByteArrayValue(attrCert.getEncoded());

      pkcs11Object = pkcs11Cert;
      } else {
        // unsupported certificate type
        throw new KeyStoreException("Unsupported certificate type: "
            + certificate.getClass().getName());
      }

      // create the object on the token
      pkcs11Object = writeSession_.createObject(pkcs11Object);
    } catch (TokenException e) {
      throw new KeyStoreException(e.toString());
    } catch (GeneralSecurityException e) {
      throw new KeyStoreException(e.toString());
    }

    return (pkcs11Object);
  }

  /**
   * Create a certificate chain for a user certificate.
   *
   * @param userCertificate
   *          The user certificate.
   * @param subjectToCertificatesMap
   *          Map that maps string representations of the
   *          involved subject names to certificates.
   * @return A certificate chain.
   */
  protected synchronized iaik.x509.X509Certificate[] createCertificateChain(
      iaik.x509.X509Certificate userCertificate, Map subjectToCertificatesMap) {
    if (userCertificate == null) {
      throw new NullPointerException(
          "Argument \"userCertificate\" must not be null.");
    }
    if (subjectToCertificatesMap == null) {
      throw new NullPointerException(
          "Argument \"subjectToCertificatesMap\" must not be null.");
    }

    // create a list containing the whole chain
    Vector chain = new Vector(4);
    chain.add(userCertificate);

    // find the issuer's or issuers' certificate
    iaik.x509.X509Certificate issuerCertificate = null;

    iaik.x509.X509Certificate currentCertificate = userCertificate;

    // remember to avoid endless loops
    int iterate = 100;
      try {
          String lookfor
                  = ((Name) currentCertificate.getIssuerDN()).getRFC2253String();
          // A map value is either one certificate or a Vector of certificates that share a subject
          // name. The Vector case needs selectIssuer to pick one of them.
          Object cert = subjectToCertificatesMap.get(lookfor);
          if (cert == null) {
              issuerCertificate = null;
          } else if (cert instanceof Vector) {
              issuerCertificate = selectIssuer(currentCertificate, (Vector) cert);
          } else {
              issuerCertificate = (iaik.x509.X509Certificate) cert;
          }
          // The walk stops at a self-issued certificate, at an issuer missing from the map, or
          // when the cap is reached.
          while ((issuerCertificate != null)
              && ! currentCertificate.equals(issuerCertificate) && (iterate-- > 0)
              ) {
              AuthorityKeyIdentifier authKeyIdent =
                      (AuthorityKeyIdentifier) currentCertificate.getExtension(AuthorityKeyIdentifier.oid);
              SubjectKeyIdentifier subjKeyIdent =
                      (SubjectKeyIdentifier) issuerCertificate.getExtension(SubjectKeyIdentifier.oid);
              // A key identifier mismatch ends the chain at the current certificate. When either
              // extension is absent, the name match alone decides.
              if (authKeyIdent != null && subjKeyIdent != null) {
                  if (!Arrays.equals(authKeyIdent.getKeyIdentifier(), subjKeyIdent.get())) {
                      break;
                  }
              }

              // something found
              chain.add(issuerCertificate);
              currentCertificate = issuerCertificate;
              lookfor =
                      ((Name) currentCertificate.getIssuerDN()).getRFC2253String();

              cert = subjectToCertificatesMap.get(lookfor);
              if (cert == null) {
                  issuerCertificate = null;
              } else if (cert instanceof Vector) {
                  issuerCertificate = selectIssuer(currentCertificate, (Vector) cert);
              } else {
                  issuerCertificate = (iaik.x509.X509Certificate) cert;
              }
          }
      } catch (RFC2253NameParserException ex) {
            // Name and extension errors are printed, and the chain built so far is returned. It
            // always holds at least the user certificate.
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        } catch (X509ExtensionException ex) {
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        }

    iaik.x509.X509Certificate[] certificateChain =
        (iaik.x509.X509Certificate[])chain.toArray(
        new iaik.x509.X509Certificate[chain.size()]);
    return (certificateChain);
  }

  /**
   * Select the issuer of a certificate among certificates that share the
   * issuer's name. The candidates stay in place for the other chains.
   *
   * @param certificate
   *          The certificate whose issuer is looked for.
   * @param candidates
   *          The certificates with the issuer's name.
   * @return The candidate whose subject key identifier is the authority key
   *         identifier of the certificate, else the first candidate.
   * @exception X509ExtensionException
   *              If an extension cannot be read.
   */
  protected iaik.x509.X509Certificate selectIssuer(
      iaik.x509.X509Certificate certificate, Vector candidates)
      throws X509ExtensionException {
    // Precondition: candidates is not empty, because the subject map only stores Vectors with two
    // or more entries. Without an authority key identifier, or when no candidate's subject key
    // identifier matches, the first candidate is used.
    AuthorityKeyIdentifier authKeyIdent =
        (AuthorityKeyIdentifier) certificate.getExtension(AuthorityKeyIdentifier.oid);
    for (int i = 0; (authKeyIdent != null) && (i < candidates.size()); i++) {
      iaik.x509.X509Certificate candidate = (iaik.x509.X509Certificate) candidates.get(i);
      SubjectKeyIdentifier subjKeyIdent =
          (SubjectKeyIdentifier) candidate.getExtension(SubjectKeyIdentifier.oid);
      if ((subjKeyIdent != null)
          && Arrays.equals(authKeyIdent.getKeyIdentifier(), subjKeyIdent.get())) {
        return candidate;
      }
    }
    return (iaik.x509.X509Certificate) candidates.get(0);
  }

  /**
   * Create a key template including all relevant attributes.
   *
   * @param baseKey
   *          The key containing the base attributes
   * @return A key creation template suitable for generating a corresponding
   *         token object.
   */
  protected Key createKeyCreationTemplate(Key baseKey) {
    if (baseKey == null) {
      throw new NullPointerException("Argument \"baseKey\" must not be null.");
    }

    // The key is cloned so the caller's object keeps its attributes. The token sets local, key
    // generation mechanism, always sensitive and never extractable itself. PKCS#11 does not accept
    // modulus bits, value bits or value length in a C_CreateObject template, so these are stripped
    // below.
    Key keyCreationTemplate = (Key) baseKey.clone();
    // remove some attributes
    keyCreationTemplate.getKeyGenMechanism().setPresent(false);
    keyCreationTemplate.getLocal().setPresent(false);
    if (keyCreationTemplate instanceof PrivateKey) {
      PrivateKey privateKey = (PrivateKey)keyCreationTemplate;
      privateKey.getAuthPinFlags().setPresent(false);
      privateKey.getAlwaysSensitive().setPresent(false);
      privateKey.getNeverExtractable().setPresent(false);
      if (keyCreationTemplate instanceof DHPrivateKey) {
        ((DHPrivateKey)privateKey).getValueBits().setPresent(false);
      }
    } else if (keyCreationTemplate instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
      if (keyCreationTemplate instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
        ((iaik.pkcs.pkcs11.objects.RSAPublicKey)
            keyCreationTemplate).getModulusBits().setPresent(false);
      }
    } else if (keyCreationTemplate instanceof SecretKey) {
      SecretKey secretKey = (SecretKey)keyCreationTemplate;
      secretKey.getAlwaysSensitive().setPresent(false);
      secretKey.getNeverExtractable().setPresent(false);
      // VALUE_LEN is read from the attribute table because not every secret key type carries it;
      // the null check covers those types.
      iaik.pkcs.pkcs11.objects.Attribute valueLen =
          (iaik.pkcs.pkcs11.objects.Attribute)secretKey.getAttributeTable().get(
          iaik.pkcs.pkcs11.objects.Attribute.VALUE_LEN);
      if (valueLen != null) {
        valueLen.setPresent(false);
      }
    }
    return (keyCreationTemplate);
  }

  /**
   * Helper method. Create an instance of a key spec object representing the
   * encoding of the given key.
   *
   * @param key
   *          The given key.
   * @param keySpecClass
   *          The KeySpec object class. This is a subclass of
   *          <code>java.security.spec.KeySpec</code>.
   * @exception KeyStoreException
   *              If a key store related failure occurs.
   * @exception NoSuchProviderException
   *              If the support provider specified in the call does not exist.
   * @exception NoSuchAlgorithmException
   *              If no support algorithm can be found.
   * @exception InvalidKeySpecException
   *              If the key cannot be converted to the desired key spec.
   */
  protected KeySpec createKeySpec(java.security.Key key, Class keySpecClass)
      throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException(
          "Argument \"keySpecClass\" must not be null.");
    }

    KeyFactory keyFactory = null;
    try {
      if (supportProviderName_ != null) {
        keyFactory = KeyFactory.getInstance(key.getAlgorithm(),
            supportProviderName_);
      } else {
        keyFactory = KeyFactory.getInstance(key.getAlgorithm());
      }
    } catch (NoSuchAlgorithmException e) {
      // When the support provider lacks the algorithm or is not installed, any installed provider
      // is tried. If that also fails, its exception reaches the caller.
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    } catch (NoSuchProviderException e) {
      keyFactory = KeyFactory.getInstance(key.getAlgorithm());
    }
    return (keyFactory.getKeySpec(key, keySpecClass));
  }

  /**
   * Helper method. Create a private key spec from a java.security.Key object.
   *
   * @param key
   *          The given key.
   * @return A key spec for the given key.
   * @exception KeyStoreException
   *              If a key store related failure occurs.
   * @exception NoSuchProviderException
   *              If the support provider specified in the call does not exist.
   * @exception NoSuchAlgorithmException
   *              If no support algorithm can be found.
   * @exception InvalidKeySpecException
   *              If the key cannot be converted to the desired key spec.
   */
  protected KeySpec createPrivateKeySpec(java.security.Key key)
      throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    KeySpec keySpec = null;
    String algorithm = key.getAlgorithm();

    Class keySpecClass;
    // Algorithm names are matched ignoring case. RSA keys with CRT parameters keep them through
    // RSAPrivateCrtKeySpec, and ECDSA keys go through their PKCS#8 encoding.
    if (algorithm.equalsIgnoreCase("RSA")) {
      if (key instanceof RSAPrivateCrtKey) {
        keySpecClass = RSAPrivateCrtKeySpec.class;
      } else {
        keySpecClass = RSAPrivateKeySpec.class;
      }
    } else if (algorithm.equalsIgnoreCase("DSA")) {
      keySpecClass = DSAPrivateKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("ECDSA")) {
      keySpecClass = PKCS8EncodedKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DH")) {
      keySpecClass = DHPrivateKeySpec.class;
    } else {
      throw new KeyStoreException("No means to convert key of algorithm: "
          + algorithm);
    }

    keySpec = createKeySpec(key, keySpecClass);
    return (keySpec);
  }

  /**
   * Helper method. Create a public key spec from a java.security.Key object.
   *
   * @param key
   *          The given key.
   * @return A key spec for the given key.
   * @exception KeyStoreException
   *              If a key store related failure occurs.
   * @exception NoSuchProviderException
   *              If the support provider specified in the call does not exist.
   * @exception NoSuchAlgorithmException
   *              If no support algorithm can be found.
   * @exception InvalidKeySpecException
   *              If the key cannot be converted to the desired key spec.
   */
  protected KeySpec createPublicKeySpec(java.security.Key key)
      throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    KeySpec keySpec = null;
    String algorithm = key.getAlgorithm();

    Class keySpecClass;
    if (algorithm.equalsIgnoreCase("RSA")) {
      keySpecClass = RSAPublicKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DSA")) {
      keySpecClass = DSAPublicKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("ECDSA")) {
      // ECDSA public keys go through their X.509 SubjectPublicKeyInfo encoding.
      keySpecClass = X509EncodedKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DH")) {
      keySpecClass = DHPublicKeySpec.class;
    } else {
      throw new KeyStoreException("No means to convert key of algorithm: "
          + algorithm);
    }

    keySpec = createKeySpec(key, keySpecClass);
    return (keySpec);
  }

  /**
   * Helper method. Create a secret key spec from a java.security.Key object.
   *
   * @param key
   *          The given key.
   * @return A key spec for the given key.
   * @exception KeyStoreException
   *              If a key store related failure occurs.
   * @exception NoSuchProviderException
   *              If the support provider specified in the call does not exist.
   * @exception NoSuchAlgorithmException
   *              If no support algorithm can be found.
   * @exception InvalidKeySpecException
   *              If the key cannot be converted to the desired key spec.
   */
  protected KeySpec createSecretKeySpec(javax.crypto.SecretKey key)
      throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidKeySpecException, KeyStoreException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    KeySpec keySpec = null;
    String algorithm = key.getAlgorithm();

    Class keySpecClass;
    // DES and DESede use their dedicated specs; every other algorithm is exported as raw key bytes
    // in a SecretKeySpec.
    if (algorithm.equalsIgnoreCase("DESede")) {
      keySpecClass = DESedeKeySpec.class;
    } else if (algorithm.equalsIgnoreCase("DES")) {
      keySpecClass = DESKeySpec.class;
    } else {
      keySpecClass = SecretKeySpec.class;
    }

    SecretKeyFactory keyFactory = null;
    // Unlike createKeySpec, this method has no fallback to other providers, so a missing support
    // provider or algorithm reaches the caller.
    if (supportProviderName_ != null) {
      keyFactory = SecretKeyFactory.getInstance(algorithm,
          supportProviderName_);
    } else {
      keyFactory = SecretKeyFactory.getInstance(algorithm);
    }
    keySpec = keyFactory.getKeySpec(key, keySpecClass);

    return (keySpec);
  }

  /**
   * Compute a unique alias for a given PKCS#11 object.
   *
   * @param pkcs11Object
   *          A reference to the PKCS#11 object for which a unique alias should
   *          be created.
   * @param usedAliases
   *          All aliases used in the key store so far.
   * @return A unique alias for the given PKCS#11 object.
   */
  protected synchronized String createUniqueAlias
      (iaik.pkcs.pkcs11.objects.Object pkcs11Object, Set usedAliases) {

    if (pkcs11Object == null) {
      throw new NullPointerException(
          "Argument \"pkcs11Object\" must not be null.");
    }
    if (usedAliases == null) {
      throw new NullPointerException("Argument \"usedAliases\" must not be null.");
    }

    // The base alias is the label, else the object handle when the label has no value, else the
    // object class name. Objects that are not storage objects always use the class name.
    String uniqueAlias;
    // check whether the PKCS#11 object is a Storage object
    if (pkcs11Object instanceof Storage) {
      Storage pkcs11Storage = (Storage)pkcs11Object;
      CharArrayAttribute labelAttribute = pkcs11Storage.getLabel();
      if (labelAttribute != null) {
        char[] labelValue = labelAttribute.getCharArrayValue();
        if (labelValue != null) {
          // create a simple unique alias from the label
          uniqueAlias = new String(labelValue);
        } else {
          uniqueAlias = String.valueOf(pkcs11Object.getObjectHandle());
        }
      } else {
        uniqueAlias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(
            pkcs11Object.getObjectClass().getLongValue()));
      }
    } else {
      uniqueAlias = new String(iaik.pkcs.pkcs11.objects.Object.getObjectClassName(
          pkcs11Object.getObjectClass().getLongValue()));
    }

    // On a clash, the object handle is appended in parentheses. If that is still taken, a counter
    // starting at 2 is appended in brackets. Example: with "key" and "key(17)" in use, handle 17
    // gives "key(17)[2]".
    if (usedAliases.contains(uniqueAlias)) {
      // alias already given
      StringBuffer buffer = new StringBuffer(uniqueAlias.length() + 16);
      buffer.append(uniqueAlias);
      buffer.append('(');
      buffer.append(pkcs11Object.getObjectHandle());
      buffer.append(')');
      uniqueAlias = buffer.toString();
    }

    String oldAlias = uniqueAlias;
    int index = 2;
    while (usedAliases.contains(uniqueAlias)) {
      StringBuffer buffer = new StringBuffer(oldAlias.length() + 4);
      buffer.append(oldAlias);
      buffer.append('[');
      buffer.append(index);
      buffer.append(']');

      uniqueAlias = buffer.toString();
      index++;
    }

    // The alias is not added to usedAliases here. Callers must add it before the next call, or two
    // objects with the same label receive the same alias.
    return (uniqueAlias);
  }

  /**
   * Delete the trusted certificate stored under the given alias. This method
   * must be called while synchronized.
   *
   * @param alias
   *          The alias pointing to the certificate and PKCS#11 object to be
   *          deleted.
   * @exception TokenException
   *              If the deletion of any object corresponding to the given alias
   *              failed.
   */
  protected synchronized void deleteCertificate(String alias)
      throws TokenException {
    if (alias != null) {
      iaik.pkcs.pkcs11.objects.Object storableObject =
          (iaik.pkcs.pkcs11.objects.Object)trustedCertificateAliasToPkcs11ObjectTable_.get(
          alias);
      if (storableObject != null) {
        // Precondition: the write session is open. The token object is destroyed before the table
        // entries are removed, so a failed destroy leaves the entries in place.
        writeSession_.destroyObject(storableObject);
        trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
      }
      trustedCertificates_.remove(alias);
    }
  }

  /**
   * Delete all certificates, including the entire certificate chain, stored
   * under the given alias. This method must be called while synchronized.
   *
   * @param alias
   *          The alias pointing to the certificate chain and the PKCS#11
   *          objects to be deleted.
   * @exception TokenException
   *              If the deletion of any object corresponding to the given alias
   *              failed.
   */
  protected synchronized void deleteChertificateChain(String alias)
      throws TokenException {
    if (alias != null) {
      iaik.pkcs.pkcs11.objects.Object[] storableObjects =
          (iaik.pkcs.pkcs11.objects.Object[])certificateChainAliasToPkcs11ObjectsTable_.get(
          alias);
      if (storableObjects != null) {
        for (int i = 0; i < storableObjects.length; i++) {
          if (storableObjects[i] != null) {
            // Only chain objects labelled with this alias are destroyed. Issuer certificates
            // stored under another label, possibly shared with other chains, stay on the token.
            char[] objectLabel = ((Storage)storableObjects[i]).getLabel().
                getCharArrayValue();
            if (objectLabel != null) {
              if (alias.equals(new String(objectLabel))) {
                writeSession_.destroyObject(storableObjects[i]);
              }
            }
          }
        }
        // Both table entries are removed even when some objects stayed on the token. Those objects
        // are found again on the next rebuild.
        certificateChainAliasToPkcs11ObjectsTable_.remove(alias);
      }
      certificateChains_.remove(alias);
    }
  }

  /**
   * Delete the key stored under the given alias. This method must be called
   * while synchronized.
   *
   * @param alias
   *          The alias pointing to the key and PKCS#11 object to be
   *          deleted.
   * @exception TokenException
   *              If the deletion of any object corresponding to the given alias
   *              failed.
   */
  protected synchronized void deleteKey(String alias)
      throws TokenException {
    if (alias != null) {
      iaik.pkcs.pkcs11.objects.Object storableObject =
          (iaik.pkcs.pkcs11.objects.Object)keyAliasToPkcs11ObjectTable_.get(alias);
      if (storableObject != null) {
        // Precondition: the write session is open; the caller provides it.
        writeSession_.destroyObject(storableObject);
        keyAliasToPkcs11ObjectTable_.remove(alias);
      }
      keys_.remove(alias);
    }
  }


  /**
   * Lists all the alias names of this keystore.
   * 
   * @return Enumeration of the key alias names
   */
  public synchronized Enumeration engineAliases() {

    ensureSupportProvider();
    Set aliases;
    try {
      ensureCurrentTables();

      // A copy is enumerated, so later rebuilds of the tables do not disturb the caller's
      // enumeration.
      aliases = (Set) aliases_.clone();
    } finally {
      // Sessions are returned after every call. The tables are an in-memory snapshot that stays
      // readable without a session.
      releaseSessions();
    }
    return Collections.enumeration(aliases);
  }

  /**
   * Checks if the given alias exists in this keystore.
   *
   * @param alias
   *          the alias name
   * @return true if the alias exists, false otherwise
   */
  public synchronized boolean engineContainsAlias(String alias) {
    ensureSupportProvider();

    try {
      ensureCurrentTables();
    } finally {
      releaseSessions();
    }
    return aliases_.contains(alias);
  }

  /**
   * Deletes the entry identified by the given alias from this keystore.
   *
   * @param alias
   *          the alias name
   * @exception KeyStoreException
   *              if the entry cannot be removed.
   */
  public synchronized void engineDeleteEntry(String alias)
      throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }

    ensureSupportProvider();

    // engineContainsAlias refreshes the tables and releases the sessions, so the write session has
    // to be opened again afterwards.
    if (engineContainsAlias(alias)) {
      try {
        ensureWriteSession();
        // One alias can hold a key and a chain together; each part is removed from the token
        // separately.
        if (keyAliasToPkcs11ObjectTable_.containsKey(alias)) {
          deleteKey(alias);
        }
        if (certificateChainAliasToPkcs11ObjectsTable_.containsKey(alias)) {
          deleteChertificateChain(alias);
        }
        if (trustedCertificateAliasToPkcs11ObjectTable_.containsKey(alias)) {
          deleteCertificate(alias);
        }
        aliases_.remove(alias);
      } catch (TokenException e) {
        throw new KeyStoreException(e.toString());
      } finally {
        releaseSessions();
      }
    } else {
      throw new KeyStoreException("No entry with alias \"" + alias + "\".");
    }
  }

  /**
   * Returns the certificate associated with the given alias.
   *
   * @param alias
   *          the alias name
   * @return the certificate associated with the given alias
   */
  public synchronized Certificate engineGetCertificate(String alias) {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }

    ensureSupportProvider();
    try {
      ensureCurrentTables();

      // The first element of a chain, the user certificate, takes precedence over a trusted
      // certificate under the same alias.
      Certificate[] chain = (Certificate[])certificateChains_.get(alias);
      Certificate certificate =
          (chain != null && chain.length > 0) ? chain[0] :
          (Certificate)trustedCertificates_.get(alias);
      return certificate;
    } finally {
      releaseSessions();
    }
  }

  /**
   * Returns the (alias) name of the first keystore entry whose certificate
   * matches the given certificate.
   *
   * This method attempts to match the given certificate with each keystore
   * entry. If the entry being considered was created by
   * engineSetKeyEntry(String, Key, char[], Certificate[]), then the given
   * certificate is compared to the first element of the certificate chain for
   * that entry. If the entry being considered was created by
   * engineSetCertificateEntry(String, Certificate), then the given certificate
   * is compared to that entry's certificate.
   *
   * @param cert
   *          the certificate to match with.
   *
   * @return the (alias) name of the first entry with matching certificate, or
   *         null if no such entry exists in this keystore.
   */
  public synchronized String engineGetCertificateAlias(Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("argument \"certificate\" must not be null");
    }
    ensureSupportProvider();
    try {
      ensureCurrentTables();

      String alias = null;
      // Chains are searched before trusted certificates. Hashtable enumeration order is not
      // defined, so when several entries match, which alias is returned is not fixed.
      Enumeration certificatesEnum = certificateChains_.keys();
      while (certificatesEnum.hasMoreElements()) {
        String currentAlias = certificatesEnum.nextElement().toString();
        Certificate[] chain = (Certificate[])certificateChains_.get(currentAlias);
        if (chain != null && chain.length > 0 && cert.equals(chain[0])) {
          alias = currentAlias;
          break;
        }
      }
      if (alias == null) {
        certificatesEnum = trustedCertificates_.keys();
        while (certificatesEnum.hasMoreElements()) {
          String currentAlias = certificatesEnum.nextElement().toString();
          if (cert.equals(
              (Certificate)trustedCertificates_.get(currentAlias))) {
            alias = currentAlias;
            break;
          }
        }
      }
      return alias;
    } finally {
      releaseSessions();
    }
  }

  /**
   * Returns the certificate chain associated with the given alias. The
   * certificate chain must have been associated with the alias by a call to
   * engineSetKeyEntry(String,Key,char[],Certificate[]).
   *
   * @param alias
   *          the alias name
   * @return the certificate chain (ordered with the user's certificate first
   *         followed by zero or more certificate authorities), or an empty
   *         array if the given alias does not exist or does not contain a
   *         certificate chain
   */
  public synchronized Certificate[] engineGetCertificateChain(String alias) {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }

    ensureSupportProvider();
    try {
      ensureCurrentTables();

      X509Certificate[] certificateChain =
          (X509Certificate[])certificateChains_.get(alias);
      if (certificateChain == null) {
        certificateChain = new X509Certificate[0];
      }
      // The stored array is returned without copying. A missing alias gives an empty array.
      return certificateChain;
    } finally {
      releaseSessions();
    }
  }

    /**
   * Creation dates are not supported.
   *
   * @param alias
   *          the alias name
   * @return always null
   */
  public Date engineGetCreationDate(String alias) {
    return null;
  }

  /**
   * Returns the key associated with the given alias.
   *
   * @param alias
   *          the alias name
   * @param password
   *          the password; it is ignored.
   * @return the requested key, or null if the given alias does not exist or
   *         does not identify a <i>key entry</i>
   */
  public synchronized java.security.Key engineGetKey(String alias, char[] password)
      throws NoSuchAlgorithmException, UnrecoverableKeyException {

    // The password is not used. Access to private keys depends only on the token login.
    ensureSupportProvider();
    try {
      ensureCurrentTables();

      java.security.Key key = (java.security.Key)keys_.get(alias);

      // A missing key may be a private object that is not visible before login. If loginSession
      // actually logs in, the snapshot is marked stale and rebuilt with the newly visible objects.
      // Otherwise the tables are only rechecked.
      if (key == null) {
        try {
          if (tokenManager_.isTokenPresent()) {
            if (loginSession()) {
              setUpToDate(false);
            }
            ensureCurrentTables();
            key = (java.security.Key)keys_.get(alias);
          }
        } catch (TokenException e) {
          throw new IAIKPkcs11Exception(e.toString());
        }
      }
      return key;
    } finally {
      releaseSessions();
    }
  }

  /**
   * Returns true if the entry identified by the given alias was created by a
   * call to setCertificateEntry, or created by a call to setEntry with a
   * TrustedCertificateEntry.
   *
   * @param alias
   *          the alias name
   * @return true if the entry identified by the given alias is a
   *         <i>trusted certificate entry</i>, false otherwise.
   */
  public synchronized boolean engineIsCertificateEntry(String alias) {
    ensureSupportProvider();
    try {
      ensureCurrentTables();
    } finally {
      releaseSessions();
    }
    return trustedCertificates_.containsKey(alias);
  }

  /**
   * Returns true if the entry identified by the given alias was created by a
   * call to setKeyEntry, or created by a call to setEntry with a
   * PrivateKeyEntry or a SecretKeyEntry.
   *
   * @param alias
   *          the alias name
   * @return true if the entry identified by the given alias is a
   *         <i>key entry</i>, false otherwise.
   */
  public synchronized boolean engineIsKeyEntry(String alias) {
    ensureSupportProvider();
    try {
      ensureCurrentTables();
    } finally {
      releaseSessions();
    }
    // A chain without a loaded key object still counts as a key entry.
    return keys_.containsKey(alias) || certificateChains_.containsKey(alias);
  }

  /**
   * Loads this KeyStore from the given input stream.
   *
   * @param inputStream
   *          the input stream from which the KeyStore is to be loaded.
   * @param userPIN
   *          the password/PIN used to check the integrity/unlock the KeyStore
   *          or null.
   * @exception IOException
   *              if there is an I/O or format problem with the KeyStore data or
   *              the wrong PIN was provided.
   * @exception UnsupportedOperationException
   *              if no IAIKPkcs11 provider could be found.
   */
  public synchronized void engineLoad(InputStream inputStream, char[] userPIN)
      throws IOException, UnsupportedOperationException {

    // The stream, when given, holds only the provider name as written by engineStore; its whole
    // content is taken as the name.
    if (inputStream != null) {
      String providerName = readProviderName(inputStream);
      int providerIndex = IAIKPkcs11.getProviderInstanceNumber(providerName);
      // Provider instance numbers start at 1. A number of zero or below means there is no provider
      // with that name.
      if (providerIndex <= 0) {
        throw new IAIKPkcs11Exception(
            "The IAIKPkcs11 provider with the given name does " +
            "not exist: " + providerName);
      }
      IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(providerIndex);
      tokenManager_ = provider.getTokenManager();
    } else {
      // A store made by the no-argument constructor reaches this point with no token manager. An
      // existing token manager is kept; only when none is set is the first provider instance used.
      if (tokenManager_ == null) {
        IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
        if (provider == null) {
          throw new UnsupportedOperationException(
              "Cannot initialize key store. Could not find a IAIKPkcs11 provider.");
        }
        tokenManager_ = provider.getTokenManager();
      }
    }

    if (userPIN != null) {
      try {
        // The PIN is kept in userPIN_ only after a successful login. engineStore passes it as the
        // old PIN when changing the PIN.
        tokenManager_.loginUser(null, userPIN);
        // save to login a private session
        userPIN_ = userPIN;
      } catch (TokenException e) {
        throw new IAIKPkcs11Exception(
            "Failed to login the user with the provided PIN: " + e);
      }
    }

    // The tables are recreated and marked stale, so the first access reads the token again. Each
    // load also registers this store with the token manager.
    initialize();
  }

  /**
   * Assigns the given certificate to the given alias.
   *
   * If the given alias already exists in this keystore and identifies a
   * <i>trusted certificate entry</i>, the certificate associated with it is
   * overwritten by the given certificate.
   *
   * @param alias
   *          the alias name
   * @param cert
   *          the certificate
   * @exception KeyStoreException
   *              if this operation fails.
   */
  public synchronized void engineSetCertificateEntry(String alias,
      Certificate cert) throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    if (cert == null) {
      throw new NullPointerException(
          "Argument \"certificate\" must not be null.");
    }

    ensureSupportProvider();

    try {
      // The write session is opened before the tables are refreshed. openReadSession then reuses
      // it, so both steps run on one session.
      ensureWriteSession();
      ensureCurrentTables();

      // Only a trusted certificate under this alias is replaced. A key or chain held under the
      // same alias stays in place.
      if (trustedCertificates_.containsKey(alias)) {
        iaik.pkcs.pkcs11.objects.Object storableObject =
            (iaik.pkcs.pkcs11.objects.Object)trustedCertificateAliasToPkcs11ObjectTable_.get(
            alias);

        if (storableObject != null) {
          // remove alias from all lists
          trustedCertificates_.remove(alias);
          aliases_.remove(alias);
          // remove object from token

          try {
              writeSession_.destroyObject(storableObject);
          } catch (TokenException e) {
              throw new KeyStoreException(
                  "Could not remove already existing certificate with this alias: "
                  + e.toString());
          }
        } else {
          // no object on token, only lists must be cleaned
          trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
        }
      }

      // now create this new certificate object
      iaik.pkcs.pkcs11.objects.Object newPkcs11CertificateObject =
          createCertificate(cert, null, alias.toCharArray());

      // now add all relevant entries to the lists
      trustedCertificateAliasToPkcs11ObjectTable_.put(alias,
          newPkcs11CertificateObject);
      // The tables are updated only after the token object exists, so a failed creation leaves the
      // alias absent.
      trustedCertificates_.put(alias, cert);
      aliases_.add(alias);

    } catch (TokenException e) {
      throw new KeyStoreException(e.toString());
    } finally {
      releaseSessions();
    }
  }

  /**
   * Assigns the given key to the given alias. If the given alias already
   * exists, the keystore information associated with it is overridden by the
   * given key (and possibly certificate chain).
   *
   * @param alias
   *          the alias name
   * @param key
   *          the key to be associated with the alias
   * @param password
   *          the password to protect the key, this parameter will be ignored
   *          since smart card providers handle authentication externally.
   * @param certificateChain
   *          the certificate chain for the corresponding public key. Can be
   *          null, if a key from a token is assigned.
   * @exception KeyStoreException
   *              if the given key cannot be protected, or this operation fails
   *              for some other reason.
   */
  public synchronized void engineSetKeyEntry(String alias, java.security.Key key,
      char[] password, Certificate[] certificateChain)
      throws KeyStoreException {
    if (alias == null) {
      throw new NullPointerException("Argument \"alias\" must not be null.");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    ensureSupportProvider();

    try {
      // The write session comes first, so the read session used by the table refresh is the same
      // session.
      ensureWriteSession();
      ensureCurrentTables();

      // convert to iaik.x509.X509Certificate array
      iaik.x509.X509Certificate[] x509CertificatePath =
          Util.convertCertificateChain(certificateChain);

      iaik.x509.X509Certificate x509Certificate = null;
      if ((x509CertificatePath != null) && (x509CertificatePath.length > 0)) {
        // The chain is reordered to start with the user certificate. If arranging yields nothing,
        // the given order is kept and its first element is taken as the user certificate.
        iaik.x509.X509Certificate[] orderedCertificatePath =
            Util.arrangeCertificateChain(x509CertificatePath, false);
        if ((orderedCertificatePath != null) &&
            (orderedCertificatePath.length > 0)) {
          x509CertificatePath = orderedCertificatePath;
        }

        // the user certificate should be the first in path
        x509Certificate = x509CertificatePath[0];
      }

      boolean existingKeyAlias = false;
      iaik.pkcs.pkcs11.objects.Object existingKey = null;
      // The old key object is only remembered here; it is destroyed or reused below, depending on
      // the new key. The old chain and trusted certificate are removed now.
      if (aliases_.contains(alias)) {
        // key already exists...
        if (keys_.containsKey(alias)) {
          existingKeyAlias = true;
          existingKey = (iaik.pkcs.pkcs11.objects.Object)keyAliasToPkcs11ObjectTable_.get(
              alias);
        }

        if (certificateChains_.containsKey(alias)) {
          deleteChertificateChain(alias);
        }

        if (trustedCertificates_.containsKey(alias)) {
          deleteCertificate(alias);
        }
      }

      Key pkcs11KeyObject = null;
      IAIKPKCS11Key pkcs11Key = null;
      // create the corresponding PKCS#11 key
      if (key instanceof IAIKPKCS11Key) {
        pkcs11Key = (IAIKPKCS11Key)key;

        // A key already on this token is copied or updated in place rather than recreated from its
        // key material.
        if (pkcs11Key.getTokenManager().getToken().equals(tokenManager_.getToken())) {
          Key objectToBeCopied = pkcs11Key.getKeyObject();

          GenericTemplate newKeyAttributes = new GenericTemplate();
          CharArrayAttribute labelAttr =
              objectToBeCopied.getLabel();
          char[] label = labelAttr.getCharArrayValue();
          char[] desiredLabel = alias.toCharArray();
          // The label changes only when it differs from the alias, so an unchanged key needs no
          // attribute update.
          if (label == null || !Arrays.equals(label, desiredLabel)) {
            labelAttr = new CharArrayAttribute(
                iaik.pkcs.pkcs11.objects.Attribute.LABEL);
            labelAttr.setCharArrayValue(desiredLabel);
            newKeyAttributes.addAttribute(labelAttr);
          }

          // only set if a new ID has been generated
          byte[] idValue = null;
          // A new ID is assigned only to a key without one. An existing ID is kept, so
          // certificates already linked by it stay linked.
          if (objectToBeCopied.getId().getByteArrayValue() == null) {
            ByteArrayAttribute newIdAttr = new ByteArrayAttribute(
                iaik.pkcs.pkcs11.objects.Attribute.ID);
            idValue = generateNewID(null);
            newIdAttr.setByteArrayValue(idValue);
            newKeyAttributes.addAttribute(newIdAttr);
          }

          if (existingKeyAlias && existingKey != null) {
            // The entry is being replaced by the key it already holds. A token object is updated
            // in place, while a session object is copied to a token object and the session object
            // is destroyed.
            if (existingKey.equals(objectToBeCopied)) {
              if (objectToBeCopied.getToken().getBooleanValue()) {
                if (newKeyAttributes.getSetAttributes().size() > 0) {
                  writeSession_.setAttributeValues(objectToBeCopied,
                      newKeyAttributes);
                  // The cached object gets the new ID as well, so the user certificate created
                  // below takes that ID.
                  if (idValue != null) {
                    objectToBeCopied.getId().setByteArrayValue(idValue);
                  }
                }
                pkcs11KeyObject = objectToBeCopied;
              } else {
                BooleanAttribute tokenAttr = new BooleanAttribute(
                    iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
                tokenAttr.setBooleanValue(Boolean.TRUE);
                newKeyAttributes.addAttribute(tokenAttr);
                pkcs11KeyObject =
                    (Key)writeSession_.copyObject(objectToBeCopied,
                    newKeyAttributes);
                writeSession_.destroyObject(existingKey);
              }
              // Here a private key that received a new ID passes it on to its public key, found by
              // shared public values, if that key has no ID yet. This keeps the pair linked.
              if ((pkcs11KeyObject instanceof PrivateKey) && (idValue != null)) {
                // the private key got a new ID --> try to find its public key
                // counterpart and give it the same ID, too.
                iaik.pkcs.pkcs11.objects.PublicKey correspondingKey =
                    (iaik.pkcs.pkcs11.objects.PublicKey)findCoreespondingKey(pkcs11KeyObject);

                if ((correspondingKey != null) &&
                    (correspondingKey.getId().getByteArrayValue() == null)) {
                  newKeyAttributes = new GenericTemplate();
                  ByteArrayAttribute newIdAttr = new ByteArrayAttribute(
                      iaik.pkcs.pkcs11.objects.Attribute.ID);
                  newIdAttr.setByteArrayValue(idValue);
                  newKeyAttributes.addAttribute(newIdAttr);
                  writeSession_.setAttributeValues(correspondingKey,
                      newKeyAttributes);
                }
              }
            } else {
              // destroy old object
              writeSession_.destroyObject(existingKey);
              // A different key under an existing alias: the old object is destroyed, and the new
              // key is copied as a token object.
              BooleanAttribute tokenAttr = new BooleanAttribute(
                  iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
              tokenAttr.setBooleanValue(Boolean.TRUE);
              newKeyAttributes.addAttribute(tokenAttr);
              pkcs11KeyObject = (Key)writeSession_.copyObject(objectToBeCopied,
                  newKeyAttributes);
            }
          } else {
            // No previous key under this alias: the key is copied as a persistent token object
            // with the new label and ID.
            BooleanAttribute tokenAttr = new BooleanAttribute(
                iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
            tokenAttr.setBooleanValue(Boolean.TRUE);
            newKeyAttributes.addAttribute(tokenAttr);
            pkcs11KeyObject = (Key)writeSession_.copyObject(objectToBeCopied,
                newKeyAttributes);
          }
        } else {
          // pkcs11Key belongs to another token

          if (existingKeyAlias && existingKey != null) {
            // destroy old object
            writeSession_.destroyObject(existingKey);
          }

          // now create a new key object
          Key keyTemplate = createKeyCreationTemplate(pkcs11Key.getKeyObject());
          // A key from another token is recreated here from its attributes, with a fresh ID and
          // the alias as label.
          byte[] id = generateNewID(null);

          keyTemplate.getId().setByteArrayValue(id);
          keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

          pkcs11KeyObject = (Key)writeSession_.createObject(keyTemplate);
        }

        // The resulting object is wrapped again, so the entry refers to this token manager.
        if (pkcs11KeyObject instanceof PrivateKey) {
          pkcs11Key = IAIKPKCS11PrivateKey.create(tokenManager_,
              (PrivateKey)pkcs11KeyObject);
        } else if (pkcs11KeyObject instanceof
            iaik.pkcs.pkcs11.objects.PublicKey) {
          pkcs11Key = IAIKPKCS11PublicKey.create(tokenManager_,
              (iaik.pkcs.pkcs11.objects.PublicKey)pkcs11KeyObject);
        } else if (pkcs11KeyObject instanceof SecretKey) {
          pkcs11Key = IAIKPKCS11SecretKey.create(tokenManager_,
              (SecretKey)pkcs11KeyObject);
        } else {
          throw new KeyStoreException(
              "Unknown key type: "
              + pkcs11KeyObject.getClass().getName());
        }
        keyAliasToPkcs11ObjectTable_.put(alias, pkcs11KeyObject);
        keys_.put(alias, pkcs11Key);
        aliases_.add(alias);
      } else { // not an IAIKPKCS11Key
        // lets try if we can generate a PKCS#11 key out of this
        if (existingKeyAlias && existingKey != null) {
          // destroy old object
          writeSession_.destroyObject(existingKey);
        }

        // A key from another provider gets a fresh ID. Its material is exported through the
        // support provider's factories and imported through this provider's factories, using a
        // PKCS11KeySpec that carries the template.
        byte[] id = generateNewID(null);
        String algorithm = key.getAlgorithm();

        if (key instanceof java.security.PrivateKey) {
          PrivateKey privateKeyTemplate = new PrivateKey();
          privateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          // assign id and label
          privateKeyTemplate.getId().setByteArrayValue(id);
          privateKeyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

          // key private and sensitive
          privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
          // Private and secret keys are stored private and sensitive. They need a login to be
          // seen, and their values cannot be read back in plain form.
          privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
          KeySpec keySpec = createPrivateKeySpec(key);
          MechanismInfo mechanismInfo = getMechanismFeaturesSupport(algorithm);
          // The usage flags follow the user certificate's key usage and the token's mechanism
          // support. No usage flags are set for secret keys.
          setKeyAttributes(privateKeyTemplate, x509Certificate, mechanismInfo);

          PKCS11KeySpec p11KeySpec =
              new PKCS11KeySpec(keySpec, tokenManager_,
              privateKeyTemplate, false, true);

          KeyFactory keyFactory =
              KeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName());
          pkcs11Key = (IAIKPKCS11Key)
              keyFactory.generatePrivate(p11KeySpec);
        } else if (key instanceof PublicKey) {
          iaik.pkcs.pkcs11.objects.PublicKey publicKeyTemplate =
              new iaik.pkcs.pkcs11.objects.PublicKey();
          // Public keys are stored as public objects, with no private or sensitive flag.
          publicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);

          // assign id and label
          publicKeyTemplate.getId().setByteArrayValue(id);
          publicKeyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
          KeySpec keySpec = createPublicKeySpec(key);
          MechanismInfo mechanismInfo = getMechanismFeaturesSupport(algorithm);
          setKeyAttributes(publicKeyTemplate, x509Certificate, mechanismInfo);

          PKCS11KeySpec p11KeySpec =
              new PKCS11KeySpec(keySpec, tokenManager_,
              publicKeyTemplate, false, true);
          KeyFactory keyFactory =
              KeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName());
          pkcs11Key = (IAIKPKCS11Key)
              keyFactory.generatePublic(p11KeySpec);
        } else if (key instanceof javax.crypto.SecretKey) {
          SecretKey secretKeyTemplate = new SecretKey();

          // assign token, id and label
          secretKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
          secretKeyTemplate.getId().setByteArrayValue(id);
          secretKeyTemplate.getLabel().setCharArrayValue(alias.toCharArray());

          // key private and sensitive
          secretKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
          secretKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

          KeySpec keySpec = createSecretKeySpec(
              (javax.crypto.SecretKey)key);

          PKCS11KeySpec p11KeySpec =
              new PKCS11KeySpec(keySpec, tokenManager_,
              secretKeyTemplate, false, true);
          SecretKeyFactory keyFactory =
              SecretKeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName());
          pkcs11Key = (IAIKPKCS11Key)
              keyFactory.generateSecret(p11KeySpec);
        } else {
          throw new KeyStoreException( "Unknown key type: " + key.getClass().getName());
        }

        pkcs11KeyObject = pkcs11Key.getKeyObject();

        // now update all lists
        keyAliasToPkcs11ObjectTable_.put(alias, pkcs11KeyObject);
        keys_.put(alias, pkcs11Key);
        aliases_.add(alias);
      }

      // now store a complete chain of object certificates on the token
      if (x509CertificatePath != null && x509CertificatePath.length > 0) {
        // Every chain certificate is labelled with the alias so that deleteChertificateChain
        // recognises it as part of this entry.
        iaik.pkcs.pkcs11.objects.Object[] newPkcs11CertificateObjects;
        // Only the user certificate takes the key's ID. That shared ID is how
        // findKeysAndCertificateTables pairs the chain with its private key when the token is read
        // again.
        newPkcs11CertificateObjects =
            new iaik.pkcs.pkcs11.objects.Object[x509CertificatePath.length];

        // the user certificate gets the ID of the key
        newPkcs11CertificateObjects[0] = createCertificate(x509Certificate,
            pkcs11KeyObject.getId().getByteArrayValue(), alias.toCharArray());
        // Issuer certificates get fresh IDs derived from their own keys, so they are not linked to
        // this key.
        for (int n = 1; n < x509CertificatePath.length; n++) {
          newPkcs11CertificateObjects[n] = createCertificate(
            x509CertificatePath[n], null, alias.toCharArray());
        }

        // now add these object to the tables
        certificateChainAliasToPkcs11ObjectsTable_.put(alias,
            newPkcs11CertificateObjects);
        certificateChains_.put(alias, x509CertificatePath);
      }
    } catch (TokenException e) {
      throw new KeyStoreException(e.toString());
    } catch (GeneralSecurityException e) {
      throw new KeyStoreException(e.toString());
    } finally {
      releaseSessions();
    }
  }

  /**
   * Storing keys in protected format is not supported; this method always
   * throws an exception.
   *
   * @param alias
   *          the alias name
   * @param key
   *          the key (in protected format) to be associated with the alias
   * @param chain
   *          the certificate chain for the corresponding public key
   * @exception KeyStoreException
   *              always.
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
      throws KeyStoreException {

    throw new KeyStoreException("TokenKeyStoreSpi does not support storing encrypted keys");
  }

  /**
   * Retrieves the number of entries in this keystore.
   *
   * @return the number of entries in this keystore
   */
  public synchronized int engineSize() {
    ensureSupportProvider();

    try {
      ensureCurrentTables();
    } finally {
      releaseSessions();
    }
    return aliases_.size();
  }

  /**
   * Sets the given PIN as the new user PIN of the token and writes the name
   * of the provider to the given output stream.
   *
   * @param outputStream
   *          the output stream to which the provider name is written, or null.
   * @param userPIN
   *          the new user PIN.
   * @exception IOException
   *              if setting the PIN or writing to the stream failed
   * @exception NoSuchAlgorithmException
   *              if the appropriate data integrity algorithm could not be
   *              found
   * @exception CertificateException
   *              if any of the certificates included in the keystore data could
   *              not be stored
   */
  public synchronized void engineStore(OutputStream outputStream, char[] userPIN)
      throws IOException, NoSuchAlgorithmException, CertificateException {

    try {
      ensureWriteSession();
      // The new PIN replaces the one given at load time. If the store was loaded without a PIN,
      // null is passed as the old PIN.
      this.tokenManager_.setUserPIN(writeSession_, this.userPIN_, userPIN);
      // The provider name is written so that a later engineLoad with this stream finds the same
      // provider. The stream is not closed here.
      if (outputStream != null) {
        writeProviderName(tokenManager_.getProvider().getName(), outputStream);
      }
    } catch (TokenException e) {
      throw new IOException("Error setting new user PIN: " + e.toString());
    } finally {
      releaseSessions();
    }
  }

  /**
   * Make sure that the different tables and sessions are up to date.
   * This method must be called inside a synchronized block.
   * 
   * @exception IAIKPkcs11Exception
   *              If accessing the token fails.
   * 
   */
  protected synchronized void ensureCurrentTables() throws IAIKPkcs11Exception {
    try {
      // With the token absent, the tables are emptied and the token info dropped, so the next
      // access with a token present rebuilds them.
      if (tokenManager_.isTokenPresent()) {

        if (!isUpToDate()) {
          // The tables are cleared before reading, so no entry from the previous snapshot survives
          // a rebuild.
          clearTables();
          ensureReadSession();
          updateTables();
        }
      } else {
        clearTables();
        infoOfRecentToken_ = null;
      }
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Make sure that a read session is available. If we have one, we ensure that
   * it has the correct rights.
   * 
   * @exception TokenException
   *  on error loging in or opening a session
   * @exception IAIKPkcs11Exception
   *  on error opening a session
   */
  protected synchronized void ensureReadSession() throws TokenException,
     IAIKPkcs11Exception {
    if (readSession_ == null) {
      openReadSession();
    }

    // ensure rights
    if (useUserSession_) {
      loginSession();
    }
  }

  /**
   * Ensure that our support provider is up to date.
   * 
   * @see #supportProviderName_
   */
  protected void ensureSupportProvider() {
    supportProviderName_ = tokenManager_.getProvider().getKeystoreSupportProvider();
  }
  
  /**
   * Make sure that a write session is available.
   * 
   * @exception TokenException on error opening the session
   * 
   */
  protected synchronized void ensureWriteSession() throws TokenException,
    IAIKPkcs11Exception {
    if (writeSession_ == null) {
      // The write session must exist before loginSession runs. loginSession opens the read session
      // by reusing the write session, so the login covers the write session too.
      openWriteSession();
    }
    loginSession();
  }

  /**
   * Clean up when this key store spi is garbage collected.
   * 
   */
  protected void finalize() throws Throwable {
    if (tokenManager_ != null) {
      tokenManager_.disposeSession(readSession_);
      // The read and write sessions may be the same object, which is disposed only once.
      if (readSession_ != writeSession_) {
        tokenManager_.disposeSession(writeSession_);
      }
    }
    super.finalize();
  }

  /**
   * Try to find a corresponding PKCS#11 key for the given one. If we cannot
   * find one, <code>null</code> is returned. An aquired read session is used.
   * 
   * @param pkcs11Key
   *  Key to find counterpart for.
   * @return Key with the corresponding PKCS#11 key object.
   * @exception TokenException on error finding objects on the token
   * 
   */
  protected synchronized Key findCoreespondingKey(Key pkcs11Key)
      throws TokenException {
    // The counterpart is searched by shared public values. The RSA modulus identifies a single
    // key, while the DSA, EC, DH and KEA templates hold only domain parameters, so the first key
    // with the same parameters is returned. Secret keys and types not listed give null without a
    // search.
    Key template = null;

    // try to find a corresponding public/private key pair
    if (pkcs11Key instanceof PrivateKey) {
      if (pkcs11Key instanceof RSAPrivateKey) {
        // we found an rsa private key
        template = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
        ((iaik.pkcs.pkcs11.objects.RSAPublicKey)template).getModulus().
            setByteArrayValue(
            ((RSAPrivateKey)pkcs11Key).getModulus().getByteArrayValue());
      } else if (pkcs11Key instanceof DSAPrivateKey) {
        // we found an dsa private key
        template = new iaik.pkcs.pkcs11.objects.DSAPublicKey();

        ((iaik.pkcs.pkcs11.objects.DSAPublicKey)template).getBase().
            setByteArrayValue(
            ((DSAPrivateKey)pkcs11Key).getBase().getByteArrayValue());
        ((iaik.pkcs.pkcs11.objects.DSAPublicKey)template).getPrime().
            setByteArrayValue(
            ((DSAPrivateKey)pkcs11Key).getPrime().getByteArrayValue());
        ((iaik.pkcs.pkcs11.objects.DSAPublicKey)template).getSubprime().
            setByteArrayValue(
            ((DSAPrivateKey)pkcs11Key).getSubprime().getByteArrayValue());
      } else if (pkcs11Key instanceof ECDSAPrivateKey) {
        // we found an ec private key
        template = new ECDSAPublicKey();

        ((ECDSAPublicKey)template).getEcdsaParams().setByteArrayValue(
            ((ECDSAPrivateKey)pkcs11Key).getEcdsaParams().getByteArrayValue());
      } else if (pkcs11Key instanceof DHPrivateKey) {
        // we found a dh private key
        template = new DHPublicKey();

        ((DHPublicKey)template).getBase().
            setByteArrayValue(
            ((DHPrivateKey)pkcs11Key).getBase().getByteArrayValue());
        ((DHPublicKey)template).getPrime().
            setByteArrayValue(
            ((DHPrivateKey)pkcs11Key).getPrime().getByteArrayValue());
      }
    } else if (pkcs11Key instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
      // we found a public key
      if (pkcs11Key instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
        // we found an rsa public key
        template = new RSAPrivateKey();

        ((RSAPrivateKey)template).getModulus().setByteArrayValue(
            ((iaik.pkcs.pkcs11.objects.RSAPublicKey)pkcs11Key).
            getModulus().getByteArrayValue());
      } else if (pkcs11Key instanceof iaik.pkcs.pkcs11.objects.DSAPublicKey) {
        // we found an dsa public key
        template = new iaik.pkcs.pkcs11.objects.DSAPrivateKey();

        ((iaik.pkcs.pkcs11.objects.DSAPrivateKey)template).getBase().
            setByteArrayValue(
            ((iaik.pkcs.pkcs11.objects.DSAPublicKey)pkcs11Key).getBase().
            getByteArrayValue());
        ((iaik.pkcs.pkcs11.objects.DSAPrivateKey)template).getPrime().
            setByteArrayValue(
            ((iaik.pkcs.pkcs11.objects.DSAPublicKey)pkcs11Key).getPrime().
            getByteArrayValue());
        ((iaik.pkcs.pkcs11.objects.DSAPrivateKey)template).getSubprime().
            setByteArrayValue(
            ((iaik.pkcs.pkcs11.objects.DSAPublicKey)pkcs11Key).getSubprime().
            getByteArrayValue());
      } else if (pkcs11Key instanceof ECDSAPublicKey) {
        // we found an ec public key
        template = new ECDSAPrivateKey();
        ((ECDSAPrivateKey)template).getEcdsaParams().setByteArrayValue(
            ((ECDSAPublicKey)pkcs11Key).getEcdsaParams().getByteArrayValue());
      } else if (pkcs11Key instanceof DHPublicKey) {
        // we found a dh public key
        template = new DHPrivateKey();

        ((DHPrivateKey)template).getBase().
            setByteArrayValue(
            ((DHPublicKey)pkcs11Key).getBase().
            getByteArrayValue());
        ((DHPrivateKey)template).getPrime().
            setByteArrayValue(
            ((DHPublicKey)pkcs11Key).getPrime().
            getByteArrayValue());
      } else if (pkcs11Key instanceof KEAPublicKey) {
        // we found a kea public key
        template = new KEAPrivateKey();

        ((KEAPrivateKey)template).getBase().
            setByteArrayValue(((KEAPublicKey)pkcs11Key).getBase().
            getByteArrayValue());
        ((KEAPrivateKey)template).getPrime().
            setByteArrayValue(((KEAPublicKey)pkcs11Key).getPrime().
            getByteArrayValue());
        ((KEAPrivateKey)template).getSubprime().
            setByteArrayValue(((KEAPublicKey)pkcs11Key).getSubprime().
            getByteArrayValue());
      }
    }

    Key correspondingKey = null;
    if (template != null) {
      // now try to find the corresponding key
      ensureReadSession();

      readSession_.findObjectsInit(template);
      // Only the first match is fetched, and the search is then closed.
      iaik.pkcs.pkcs11.objects.Object[] objects = readSession_.findObjects(1);
      if (objects.length > 0) {
        correspondingKey = (Key)objects[0];
      }
      readSession_.findObjectsFinal();
    }
    return (correspondingKey);
  }

  /**
   * Buffer all the tables according to the smart card's content.
   * 
   */
  protected synchronized void findKeysAndCertificateTables()
      throws TokenException, KeyStoreException {
    List objects = readAllObjects();

    // now have a look at the certificates
    IdentityMap x509CertificateToPkcs11ObjectTable =
        new IdentityMap(8);
    // The certificate-to-object table compares by identity, so two equal certificates stored as
    // separate objects keep separate entries. The subject map starts with one certificate per
    // subject and switches to a Vector when a second certificate with that subject appears.
    Map subjectToCertificatesMap = new HashMap(8);
    Iterator certificatesIterator = objects.iterator();
    while (certificatesIterator.hasNext()) {
      iaik.pkcs.pkcs11.objects.Object currentObject =
          (iaik.pkcs.pkcs11.objects.Object)certificatesIterator.next();

      if (currentObject instanceof iaik.pkcs.pkcs11.objects.Certificate) {
          if (currentObject instanceof X509PublicKeyCertificate) {
            X509PublicKeyCertificate x509PkcsObject =
                (X509PublicKeyCertificate)currentObject;
          byte[] x509CertificateBytes =
             x509PkcsObject.getValue().getByteArrayValue();
            // Certificate objects without a value are skipped. Certificates that fail to parse are
            // printed to the error stream and left out of every table.
            if(x509CertificateBytes != null) {
                try {
                    iaik.x509.X509Certificate x509Certificate
                        = new iaik.x509.X509Certificate(new ByteArrayInputStream(
                              x509CertificateBytes));

                    x509CertificateToPkcs11ObjectTable.put(x509Certificate,
                        x509PkcsObject);

                    String x509SubjectString
                        = ((Name)x509Certificate.getSubjectDN()).getRFC2253String();

          Object cert = subjectToCertificatesMap.get(x509SubjectString);
          if (cert == null) {
            subjectToCertificatesMap.put(x509SubjectString, x509Certificate);
          } else if (cert instanceof iaik.x509.X509Certificate) {
                        Vector v = new Vector(2);
                        v.addElement(cert);
                        v.addElement(x509Certificate);
                        subjectToCertificatesMap.put(x509SubjectString, v);
          } else {
            // it is a vector --> add the certificate
            Vector v = (Vector)cert;
                        v.addElement(x509Certificate);
                    }
                } catch (IOException e) {
                    IAIKPkcs11.errorStream_.println(
              "Could not create Certificate object: " + e);
                    e.printStackTrace(IAIKPkcs11.errorStream_);
                } catch (CertificateException e) {
                    IAIKPkcs11.errorStream_.println(
              "Could not create Certificate object: " + e);
                    e.printStackTrace(IAIKPkcs11.errorStream_);
                } catch (RFC2253NameParserException e) {
                    IAIKPkcs11.errorStream_.println(
              "Could not create Certificate object: " + e);
                    e.printStackTrace(IAIKPkcs11.errorStream_);
                }
            }
          } else if (currentObject instanceof X509AttributeCertificate) {
            X509AttributeCertificate x509AttrCertObject =
                (X509AttributeCertificate)currentObject;

          byte[] attrCertBytes =
                x509AttrCertObject.getValue().getByteArrayValue();

                try {
                    AttributeCertificate attributeCertificate =
                        new AttributeCertificate(attrCertBytes);
                    x509CertificateToPkcs11ObjectTable.put(attributeCertificate,
                        x509AttrCertObject);
                } catch (CertificateException e) {
                    IAIKPkcs11.errorStream_.println(
              "Could not create AttributeCertificate object: " + e);
                    e.printStackTrace(IAIKPkcs11.errorStream_);
                }
            }
          }
    }

    // try to find out which certificates belong to non-empty certificate chains
    Hashtable certificateChains =
        new Hashtable(x509CertificateToPkcs11ObjectTable.size());
    Hashtable certificateChainsPkcs11Objects =
        new Hashtable(x509CertificateToPkcs11ObjectTable.size());

    Vector certObjectsVector = new Vector(x509CertificateToPkcs11ObjectTable.size());

        certObjectsVector.addAll(x509CertificateToPkcs11ObjectTable.keySet());

        // Chains are indexed by the CKA_ID of their user certificate. ComparableByteArray gives
        // the byte array value equality as a key. When two certificates share an ID, the later one
        // replaces the earlier one in this index.
        Hashtable certificateChainsMapByPKCSObjectId = new Hashtable();
        certificatesIterator = certObjectsVector.iterator();
        int index = 0;
        while (certificatesIterator.hasNext()) {
            Certificate certObject = (Certificate) certificatesIterator.next();

            if (certObject != null) {
                iaik.pkcs.pkcs11.objects.Object pkcs11Object =
                    (iaik.pkcs.pkcs11.objects.Object)x509CertificateToPkcs11ObjectTable.get(
                    certObject);

                if ((pkcs11Object != null) && (certObject instanceof
                    iaik.x509.X509Certificate)) {
                    iaik.x509.X509Certificate x509Certificate = (iaik.x509.X509Certificate) certObject;

          // the ID links the certificate chain to its key
          byte[] pkcs11ObjectId =
              ((X509PublicKeyCertificate)pkcs11Object).getId()
                                                      .getByteArrayValue();

          // Only certificates with an ID can pair with a key. Every such certificate, CA
          // certificates included, gets a chain built.
          if (pkcs11ObjectId != null) {
            Integer indexInt = new Integer(index++);
            certificateChainsMapByPKCSObjectId.put(
                    new ComparableByteArray(pkcs11ObjectId),
                    indexInt);
                    iaik.x509.X509Certificate[] certificateChain
                        = createCertificateChain(x509Certificate, subjectToCertificatesMap);

                    iaik.pkcs.pkcs11.objects.Object[] pkcs11CertificateObjects =
                        new iaik.pkcs.pkcs11.objects.Object[certificateChain.length];
                    for (int j = 0; j < certificateChain.length; j++) {
                        // The chain holds the same certificate instances that the table holds, so
                        // the identity lookup finds their objects.
                        pkcs11CertificateObjects[j] =
                            (iaik.pkcs.pkcs11.objects.Object)x509CertificateToPkcs11ObjectTable.
                            get(certificateChain[j]);
                        // a certificate stored more than once: take the copy under the user certificate's label
                        for (int k = 0; (j > 0) && (k < certObjectsVector.size()); k++) {
                            Storage copy = (Storage) x509CertificateToPkcs11ObjectTable.get(certObjectsVector.get(k));
                            if (certificateChain[j].equals(certObjectsVector.get(k))
                                && Arrays.equals(copy.getLabel().getCharArrayValue(),
                                    ((Storage) pkcs11Object).getLabel().getCharArrayValue())) {
                                pkcs11CertificateObjects[j] = copy;
                            }
                        }
                    }

            certificateChainsPkcs11Objects.put(indexInt, pkcs11CertificateObjects);
                    certificateChains.put(indexInt, certificateChain);
                }
            }
        }
    }

    // see what keys there are and create the appropriate objects
    List publicKeys = new LinkedList();
    List secretKeys = new LinkedList();

    // Private keys are handled in this pass, before public and secret keys, so they claim aliases
    // first when labels clash.
    Iterator keysIterator = objects.iterator();
    while (keysIterator.hasNext()) {
      iaik.pkcs.pkcs11.objects.Object currentObject =
          (iaik.pkcs.pkcs11.objects.Object)keysIterator.next();

      if (currentObject instanceof Key) {
        String alias = null;

        Key currentKey = (Key)currentObject;
              IAIKPKCS11Key pkcs11Key = null;

        if (currentKey instanceof PrivateKey) {
          PrivateKey privateKey = (PrivateKey)currentKey;

          pkcs11Key = IAIKPKCS11PrivateKey.create(tokenManager_, privateKey);
              byte[] pkcs11KeyId = privateKey.getId().getByteArrayValue();

          if(pkcs11KeyId != null){
            Integer chainIndex = ((Integer)certificateChainsMapByPKCSObjectId.get(new ComparableByteArray(pkcs11KeyId)));

            if(chainIndex != null){
              // The chain is removed when it is used, so a second private key with the same ID
              // cannot take it too.
              iaik.x509.X509Certificate[] correspondingCerts = (iaik.x509.X509Certificate[])certificateChains.remove(chainIndex);
              if(correspondingCerts != null && correspondingCerts.length > 0){
                iaik.pkcs.pkcs11.objects.Object[] correspondingPKCSObjects = (iaik.pkcs.pkcs11.objects.Object[])certificateChainsPkcs11Objects.remove(chainIndex);
                // The alias of a key entry with a chain comes from the label of the user
                // certificate object, not from the key's own label.
                alias = createUniqueAlias(correspondingPKCSObjects[0], aliases_);
                certificateChains_.put(alias, correspondingCerts);
                if(correspondingPKCSObjects != null){
                  certificateChainAliasToPkcs11ObjectsTable_.put(alias, correspondingPKCSObjects);
                }
                if(correspondingCerts.length > 0){
                  // The user certificate leaves the table so it does not also become a trusted
                  // entry. Issuer certificates stay in the table and are listed as trusted entries
                  // as well.
                  x509CertificateToPkcs11ObjectTable.remove(correspondingCerts[0]);
                }
              }
            } else {
              alias = createUniqueAlias(currentObject, aliases_);
        }
          } else {
            alias = createUniqueAlias(currentObject, aliases_);
      }

          // add keys into tables
        if (pkcs11Key != null) {
            keyAliasToPkcs11ObjectTable_.put(alias, currentObject);
            keys_.put(alias, pkcs11Key);
          aliases_.add(alias);
        }
        } else if (currentKey instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
          publicKeys.add(currentKey);
        } else if (currentKey instanceof SecretKey) {
          secretKeys.add(currentKey);
        } else {
          // An unknown key class aborts the whole rebuild.
          throw new KeyStoreException(
              "Unknown key type: "
              + currentKey.getClass().getName());
        }
      }
    }

    // handle public keys
    Iterator publicKeysIterator = publicKeys.iterator();
    while (publicKeysIterator.hasNext()) {
      iaik.pkcs.pkcs11.objects.PublicKey currentKey = (iaik.pkcs.pkcs11.objects.PublicKey)
          publicKeysIterator.next();
      IAIKPKCS11PublicKey pkcs11Key = IAIKPKCS11PublicKey.create(
          tokenManager_, currentKey);
      String alias = createUniqueAlias(currentKey, aliases_);
      keyAliasToPkcs11ObjectTable_.put(alias, currentKey);
      keys_.put(alias, pkcs11Key);
      aliases_.add(alias);
    }

    // handle secret keys
    Iterator secretKeysIterator = secretKeys.iterator();
    while (secretKeysIterator.hasNext()) {
      SecretKey currentKey = (SecretKey)secretKeysIterator.next();
      IAIKPKCS11SecretKey pkcs11Key = IAIKPKCS11SecretKey.create(tokenManager_,
          currentKey);
      String alias = createUniqueAlias(currentKey, aliases_);
      keyAliasToPkcs11ObjectTable_.put(alias, currentKey);
      keys_.put(alias, pkcs11Key);
      aliases_.add(alias);
    }

    // handle all certificates not belonging to certificate chains

    Vector remainingCertificates = new Vector(x509CertificateToPkcs11ObjectTable.size());
        // The loop iterates over a copy because entries are removed from the table inside it.
        remainingCertificates.addAll(x509CertificateToPkcs11ObjectTable.keySet());
        certificatesIterator = remainingCertificates.iterator();
    while (certificatesIterator.hasNext()) {
            Certificate certObject
                = (Certificate) certificatesIterator.next();
      if (certObject != null) {
        iaik.pkcs.pkcs11.objects.Object pkcs11Object =
            (iaik.pkcs.pkcs11.objects.Object)x509CertificateToPkcs11ObjectTable.get(
            certObject);
        // Every certificate not taken as a user certificate becomes a trusted certificate entry.
        // This includes attribute certificates, which never join chains.
        if (pkcs11Object != null) {
          // a certificate without a key
          String alias = createUniqueAlias(pkcs11Object, aliases_);
          trustedCertificateAliasToPkcs11ObjectTable_.put(alias, pkcs11Object);
                    trustedCertificates_.put(alias, certObject);
          aliases_.add(alias);
                }
                x509CertificateToPkcs11ObjectTable.remove(certObject);
            }
        }
    }

  /**
   * Generate a new ID for the token. This method must be synchronized. It
   * generates an id that has not been used for any object (not only key
   * objects) on the token. The write session is used for the search.
   * 
   * @param id
   *          The ID to start from. If <code>null</code> or empty, the last
   *          generated ID or an all-zero ID is used. The array is modified.
   * @return The new ID.
   * @exception TokenException
   *              on error finding objects on the token
   */
  protected synchronized byte[] generateNewID(byte[] id) throws TokenException {
    byte[] newId;

    // The start value is the caller's ID, else the last generated ID, else 20 zero bytes. The
    // chosen array is not copied, so the increments below change the caller's array or lastNewID_
    // in place.
    if (id != null && id.length > 0) {
      newId = id;
    } else if (lastNewID_ == null) {
      newId = new byte[20];
    } else {
      newId = lastNewID_;
    }

        GenericTemplate template = new GenericTemplate();
    ByteArrayAttribute idAttr = new ByteArrayAttribute(iaik.pkcs.pkcs11.objects.Attribute.ID);
        idAttr.setByteArrayValue(newId);
        template.addAttribute(idAttr);

        boolean done = false;
        // the template holds newId, so incrementing changes the searched ID
        while (! done) {
            // The increment runs before the search, so the start value itself is never returned.
            // From 20 zero bytes the first candidate ends in 0x01, and a digest passed in comes
            // back as the digest plus at least one.
            increment(newId);

            // The template holds only the ID, so objects of every class count as taken, not only
            // keys. The search runs on the write session, which must already be open.
            // findObjectsFinal closes each search before the next findObjectsInit.
            writeSession_.findObjectsInit(template);
            iaik.pkcs.pkcs11.objects.Object[] objects
                = writeSession_.findObjects(1);
            writeSession_.findObjectsFinal();

            done = (objects.length == 0);
        }

        // The returned array is the one kept in lastNewID_. A later call without a start ID
        // continues from it and increments that same array in place.
        lastNewID_ = newId;

    return (lastNewID_);
  }

  /**
   * Derive the mechanism features from the given algorithm. The algorithm must
   * be one of <code>RSA</code>, <code>DSA</code>, <code>DH</code>,
   * <code>ECDSA</code> or <code>KEA</code>; otherwise <code>null</code> is
   * returned.
   * 
   * @param algorithm
   *          Algorithm used for derivation.
   * @return A <code>MechanismInfo</code> object conveying the desired
   *         features.
   * @exception TokenException
   *  Exception returned by the token.
   */
    protected MechanismInfo getMechanismFeaturesSupport(String algorithm) throws TokenException {
    Token token = tokenManager_.getToken();
    MechanismInfo mechanismFeaturesSupport = null;

    // The flags of every listed mechanism for the algorithm are ORed together, so a usage counts
    // as supported if any one of them supports it. A known algorithm with no listed mechanism
    // yields a fresh MechanismInfo. An unknown algorithm or a missing token yields null, which
    // setKeyAttributes treats as no restriction.
    if (token != null) {
      Mechanism[] supportedMechanisms = token.getMechanismList();
            HashSet mechanismSet = new HashSet(Arrays.asList(supportedMechanisms));

      if (algorithm.equalsIgnoreCase("RSA")) {
        mechanismFeaturesSupport = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.RSA_PKCS)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.RSA_PKCS));
        }
        if (mechanismSet.contains(Mechanism.MD2_RSA_PKCS)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.MD2_RSA_PKCS));
        }
        if (mechanismSet.contains(Mechanism.MD5_RSA_PKCS)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.MD5_RSA_PKCS));
        }
        if (mechanismSet.contains(Mechanism.SHA1_RSA_PKCS)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.SHA1_RSA_PKCS));
        }
        if (mechanismSet.contains(Mechanism.RIPEMD128_RSA_PKCS)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.RIPEMD128_RSA_PKCS));
        }
        if (mechanismSet.contains(Mechanism.RIPEMD160_RSA_PKCS)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.RIPEMD160_RSA_PKCS));
        }
        if (mechanismSet.contains(Mechanism.RSA_X_509)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.RSA_X_509));
        }
        if (mechanismSet.contains(Mechanism.RSA_9796)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.RSA_9796));
        }
        if (mechanismSet.contains(Mechanism.RSA_PKCS_OAEP)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.RSA_PKCS_OAEP));
        }
      } else if (algorithm.equalsIgnoreCase("DSA")) {
        mechanismFeaturesSupport = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.DSA)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.DSA));
        }
        if (mechanismSet.contains(Mechanism.DSA_SHA1)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.DSA_SHA1));
        }
      } else if (algorithm.equalsIgnoreCase("DH")) {
        mechanismFeaturesSupport = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.DH_PKCS_DERIVE)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.DH_PKCS_DERIVE));
        }
      } else if (algorithm.equalsIgnoreCase("ECDSA")) {
        mechanismFeaturesSupport = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.ECDSA)) {
          mechanismFeaturesSupport =
            mechanismFeaturesSupport.or(
              token.getMechanismInfo(Mechanism.ECDSA));
        }
        if (mechanismSet.contains(Mechanism.ECDSA_SHA1)) {
          mechanismFeaturesSupport =
            mechanismFeaturesSupport.or(
              token.getMechanismInfo(Mechanism.ECDSA_SHA1));
        }
        if (mechanismSet.contains(Mechanism.ECDH1_COFACTOR_DERIVE)) {
          mechanismFeaturesSupport =
            mechanismFeaturesSupport.or(
              token.getMechanismInfo(Mechanism.ECDH1_COFACTOR_DERIVE));
        }
        if (mechanismSet.contains(Mechanism.ECDH1_DERIVE)) {
          mechanismFeaturesSupport =
            mechanismFeaturesSupport.or(
              token.getMechanismInfo(Mechanism.ECDH1_DERIVE));
        }
        if (mechanismSet.contains(Mechanism.ECMQV_DERIVE)) {
          mechanismFeaturesSupport =
            mechanismFeaturesSupport.or(
              token.getMechanismInfo(Mechanism.ECMQV_DERIVE));
        }
      } else if (algorithm.equalsIgnoreCase("KEA")) {
        mechanismFeaturesSupport = new MechanismInfo();
        if (mechanismSet.contains(Mechanism.KEA_KEY_DERIVE)) {
            mechanismFeaturesSupport =
                mechanismFeaturesSupport.or(
                token.getMechanismInfo(Mechanism.KEA_KEY_DERIVE));
        }
      }
    }
    return (mechanismFeaturesSupport);
  }

  /**
   * Are read protected keys only read on demand?
   * 
   * @return true, if no user session is used for reading the token, false
   *         otherwise.
   */
  protected boolean getReadProtectedKeyOnDemand() {
    return (!useUserSession_);
  }

  /**
   * Get the token manager used.
   * 
   * @return The token manager used.
   */
  public TokenManager getTokenManager() {
    return (tokenManager_);
  }

  /**
   * Increments the given <code>byte</code> array by 1. If we get to an
   * overflow, we simply set it to <code>0</code>.
   * 
   * @param id
   *  The id to be incremented.
   */
  private static final void increment(byte[] id) {
    // Big-endian increment with carry. The last byte is raised first, and a byte that wraps to
    // zero carries into the byte before it. Example: {0x00, 0xFF} becomes {0x01, 0x00}, and {0xFF,
    // 0xFF} overflows to {0x00, 0x00}. An empty array is left unchanged.
    int i = id.length;
    boolean finished = false;
    while (! finished && (--i >= 0)) {
      finished = (++id[i] != 0);
    }
  }

  /**
   * Initialize this key store.
   */
  protected synchronized void initialize() {
    // Fresh tables are created rather than cleared ones, so a store made by the no-argument
    // constructor gets its tables here on engineLoad.
    aliases_ = new HashSet();
    keys_ = new Hashtable();
    certificateChains_ = new Hashtable();
    trustedCertificates_ = new Hashtable();
    keyAliasToPkcs11ObjectTable_ = new Hashtable();
    certificateChainAliasToPkcs11ObjectsTable_ = new Hashtable();
    trustedCertificateAliasToPkcs11ObjectTable_ = new Hashtable();
    // read protected keys imply that we should use the private session
    // for everything.
    useUserSession_ = ! tokenManager_.getProvider().isLoginKeystoreOnDemand();

    setUpToDate(false);

    tokenManager_.addKeyStoreReference(this);
  }

  /**
   * Returns true if and only if this certificate is no certificate of a
   * certificate authority.
   * 
   * @param certificate
   *  Certificate to check.
   * @return True if the given X.509 certificate is not that of a certificate
   *  authority.
   * @exception CertificateException
   *  Parsing of the certificate failed.
   */
  protected boolean isEndUserCertificate(iaik.x509.X509Certificate certificate)
      throws CertificateException {
    BasicConstraints bc;
    try {
      bc = (BasicConstraints)certificate.getExtension(BasicConstraints.oid);
    } catch (X509ExtensionInitException e) {
      throw new CertificateException(e.toString());
    }
    // A certificate without a basic constraints extension counts as an end-user certificate.
    return (bc == null) ? true : !bc.ca();

  }

  /**
   * Checks, if this key store spi is supported by the specified token manager?
   * Keystore spis are supported by all token managers.
   * 
   * @param tokenManager
   *  The token manager to check support for.
   * @return Always true.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    return true;
  }

  /**
   * Is our token up to date, i.e. does the token still have the same content
   * and session state?
   * 
   * @return True if the token is still up to date, i.e. our tables reflect the
   *         token's status.
   * @exception TokenException
   *              If the token has been disconnected.
   * 
   */
  protected synchronized boolean isUpToDate() throws TokenException {
    boolean upToDate = isUpToDate_;
    if (upToDate) {
      if (tokenManager_.isTokenPresent()) {
        TokenInfo currentTokenInfo =
            tokenManager_.getToken().getTokenInfo();

        // Besides the token identity, free public and private memory are compared. Creating or
        // deleting objects, also by other applications, therefore marks the snapshot stale. Once
        // stale, the flag stays false until updateTables succeeds.
        if (infoOfRecentToken_ == null ||
            ! infoOfRecentToken_.getLabel().equals(currentTokenInfo.getLabel()) ||
            ! infoOfRecentToken_.getManufacturerID().equals(
            currentTokenInfo.getManufacturerID()) ||
            ! infoOfRecentToken_.getModel().equals(currentTokenInfo.getModel()) ||
            ! infoOfRecentToken_.getSerialNumber().equals(
            currentTokenInfo.getSerialNumber()) ||
            ! (infoOfRecentToken_.getFreePrivateMemory() == currentTokenInfo.getFreePrivateMemory()) ||
            ! (infoOfRecentToken_.getFreePublicMemory() == currentTokenInfo.getFreePublicMemory())) {
          upToDate = false;
          isUpToDate_ = false;
        }
      } else {
        // A token removed after a snapshot was taken makes that snapshot stale.
        if (infoOfRecentToken_ != null) {
          isUpToDate_ = false;
          upToDate = false;
        }
      }
    }
    return (upToDate);
  }

  /**
   * Login the session to allow for private object handling.
   * 
   * @return True, if we have actually used a login, false if we used a null
   *         login only.
   * @exception IAIKPkcs11Exception
   *              if token exceptions occurred
   */
  protected synchronized boolean loginSession()
      throws IAIKPkcs11Exception {
    try {
      if (readSession_ == null) {
        openReadSession();
      }
      // A null PIN is passed, and the token manager decides how to authorize. The result is true
      // only when a login was actually performed; engineGetKey uses that to decide on a rebuild.
      return (tokenManager_.makeAuthorizedSession(readSession_, null));
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Logout the user of the private session.
   */
  protected synchronized void logoutSession() throws IAIKPkcs11Exception {
    try {
        // The read session is preferred, since it may also be the write session. With no session
        // open, the token manager is asked to log out without one.
        if (readSession_ != null) {
          tokenManager_.logout(readSession_);
        } else if (writeSession_ != null) {
            tokenManager_.logout(writeSession_);
        }
        else {
            tokenManager_.logout(null);
        }
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Open the private session for reading operations.
   * 
   * @exception IAIKPkcs11Exception
   *              if a token exception occurred
   * 
   */
  protected synchronized void openReadSession() throws IAIKPkcs11Exception {
    try {
      // An open write session is reused as the read session. releaseSessions and finalize must
      // therefore dispose a shared session only once.
      readSession_ = (writeSession_ != null) ? writeSession_
          : tokenManager_.getSession(false);
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Open the read/write session for writing operations.
   * 
   * @exception IAIKPkcs11Exception
   *              if a token exception occurred
   * 
   */
  protected synchronized void openWriteSession() throws IAIKPkcs11Exception {
    try {
      writeSession_ = tokenManager_.getSession(true);
    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Read all objects stored on the token in the current session.
   * 
   * @return A list of objects found.
   * @exception TokenException
   *              on error finding objects on the token
   * 
   */
  private synchronized List readAllObjects() throws TokenException {
    List objects = new ArrayList(2);
    // A null template matches every object the session can see; private objects appear only after
    // login. Every exit closes the search with findObjectsFinal, because a session left in an
    // active search rejects the next findObjectsInit.
    readSession_.findObjectsInit(null);
    while (true) {
      try {
        // Objects are fetched one per call until an empty result ends the search.
        iaik.pkcs.pkcs11.objects.Object[] someObjects = readSession_.findObjects(1);

        if (someObjects.length == 0) {
          break;
        }

        for (int i = 0; i < someObjects.length; i++) {
          objects.add(someObjects[i]);
        }
      } catch (TokenException e) {
        // end the search and report the error
        readSession_.findObjectsFinal();
        throw e;
      }
    }
    readSession_.findObjectsFinal();
    return (objects);
  }

  /**
   * Read the name of the provider from the stream.
   * 
   * @param inputStream
   *          Stream to read from.
   * @return The provider name.
   * @exception IOException
   *              on errors during reading
   */
  protected String readProviderName(InputStream inputStream) throws IOException {
    int count = 64;
    char[] buffer = new char[count];
    int len = 0;

    InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
    CharArrayWriter tmpWriter = new CharArrayWriter(count);

    // The stream is read to its end and decoded as UTF-8. Nothing is trimmed, so a trailing line
    // break becomes part of the name.
    while ((len = reader.read(buffer, 0, count)) >= 0) {
      tmpWriter.write(buffer, 0, len);
    }
    tmpWriter.flush();
    return (new String(tmpWriter.toCharArray()));
  }

  /**
   * Release the read and write sessions.
   * 
   * @see iaik.pkcs.pkcs11.provider.TokenManager#disposeSession
   * 
   */
  protected synchronized void releaseSessions() {
    if (readSession_ != null) {
      // A read session that is also the write session is disposed once, through the write session
      // branch.
      if (readSession_ != writeSession_) {
        tokenManager_.disposeSession(readSession_);
      }
      readSession_ = null;
    }
    if (writeSession_ != null) {
      tokenManager_.disposeSession(writeSession_);
      writeSession_ = null;
    }
  }

  /**
   * Set the usage attributes of the key template from the key usage extension
   * of the given certificate and the supported mechanism features. Without a
   * key usage extension the mechanism features decide; without both, all
   * usages are allowed. The token attribute is left untouched.
   * 
   * @param keyTemplate
   *          Template for setting the key attributes.
   * @param certificate
   *          The certificate used to derive key attributes from.
   * @param mechanismFeaturesSupport
   *          Supported mechanism features.
   * @exception X509ExtensionException
   *              Key usage extension processing failed.
   * @exception CertificateException
   *              Parsing of the certificate failed.
   */
  protected void setKeyAttributes(PrivateKey keyTemplate,
      X509Certificate certificate, MechanismInfo mechanismFeaturesSupport)
      throws X509ExtensionException, CertificateException {
    if (keyTemplate == null) {
      throw new NullPointerException(
          "Argument \"keyTemplate\" must not be null.");
    }
    KeyUsage keyUsageExtension = null;
    if (certificate != null) {
      iaik.x509.X509Certificate x509Certificate = ((certificate instanceof
          iaik.x509.X509Certificate)
          ? (iaik.x509.X509Certificate)certificate
          : new iaik.x509.X509Certificate(certificate.getEncoded()));
      keyUsageExtension = (KeyUsage)x509Certificate.getExtension(KeyUsage.oid);
    }
    if (keyUsageExtension != null) {
      // Example: a key usage of digitalSignature plus keyEncipherment gives sign, sign recover,
      // decrypt and unwrap true and derive false. When mechanism support is known, each flag is
      // then ANDed with it.
      int keyUsageValue = keyUsageExtension.get();

      // Decrypt follows data or key encipherment. Sign and sign recover follow any of digital
      // signature, certificate sign, CRL sign and non-repudiation. Derive follows key agreement,
      // and unwrap follows key encipherment.
      if (mechanismFeaturesSupport != null) {
          keyTemplate.getDecrypt().setBooleanValue((((keyUsageValue &
              KeyUsage.dataEncipherment) != 0) ||
              ((keyUsageValue & KeyUsage.keyEncipherment) != 0)) &&
              mechanismFeaturesSupport.isDecrypt());
        keyTemplate.getSign().setBooleanValue(
            ((((keyUsageValue & KeyUsage.digitalSignature) != 0) ||
              ((keyUsageValue & KeyUsage.keyCertSign) != 0) ||
              ((keyUsageValue & KeyUsage.cRLSign) != 0) ||
              ((keyUsageValue & KeyUsage.nonRepudiation) != 0)) &&
              mechanismFeaturesSupport.isSign()));
        keyTemplate.getSignRecover().setBooleanValue(
            ((((keyUsageValue & KeyUsage.digitalSignature) != 0) ||
              ((keyUsageValue & KeyUsage.keyCertSign) != 0) ||
              ((keyUsageValue & KeyUsage.cRLSign) != 0) ||
              ((keyUsageValue & KeyUsage.nonRepudiation) != 0)) &&
              mechanismFeaturesSupport.isSignRecover()));
        keyTemplate.getDerive().setBooleanValue(((keyUsageValue &
            KeyUsage.keyAgreement) != 0) && mechanismFeaturesSupport.isDerive());
        keyTemplate.getUnwrap().setBooleanValue(((keyUsageValue &
            KeyUsage.keyEncipherment) != 0) && mechanismFeaturesSupport.isUnwrap());
      } else {
        keyTemplate.getDecrypt().setBooleanValue(
            (((keyUsageValue & KeyUsage.dataEncipherment) != 0)
            || ((keyUsageValue & KeyUsage.keyEncipherment) != 0)));
        keyTemplate.getSign().setBooleanValue(
            (((keyUsageValue & KeyUsage.digitalSignature) != 0)
            || ((keyUsageValue & KeyUsage.keyCertSign) != 0)
            || ((keyUsageValue & KeyUsage.cRLSign) != 0)
            || ((keyUsageValue & KeyUsage.nonRepudiation) != 0)));
        keyTemplate.getSignRecover().setBooleanValue(
            (((keyUsageValue & KeyUsage.digitalSignature) != 0)
            || ((keyUsageValue & KeyUsage.keyCertSign) != 0)
            || ((keyUsageValue & KeyUsage.cRLSign) != 0)
            || ((keyUsageValue & KeyUsage.nonRepudiation) != 0)));
        keyTemplate.getDerive().setBooleanValue(
            ((keyUsageValue & KeyUsage.keyAgreement) != 0));
        keyTemplate.getUnwrap().setBooleanValue(
            ((keyUsageValue & KeyUsage.keyEncipherment) != 0));
      }
    } else {
      // Without a key usage extension, mechanism support alone decides; with neither, every usage
      // is allowed.
      if (mechanismFeaturesSupport != null) {
        keyTemplate.getSign().setBooleanValue(mechanismFeaturesSupport.isSign());
        keyTemplate.getSignRecover().setBooleanValue(mechanismFeaturesSupport.isSignRecover());
        keyTemplate.getDecrypt().setBooleanValue(mechanismFeaturesSupport.isDecrypt());
        keyTemplate.getDerive().setBooleanValue(mechanismFeaturesSupport.isDerive());
        keyTemplate.getUnwrap().setBooleanValue(mechanismFeaturesSupport.isUnwrap());
      } else {
        keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
        keyTemplate.getSignRecover().setBooleanValue(Boolean.TRUE);
        keyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
        keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
        keyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
      }
    }
  }

  /**
   * Set the usage attributes of the key template from the key usage extension
   * of the given certificate and the supported mechanism features. Without a
   * key usage extension the mechanism features decide; without both, all
   * usages are allowed. The token attribute is left untouched.
   * 
   * @param keyTemplate
   *          Template for setting the key attributes.
   * @param certificate
   *          The certificate used to derive key attributes from.
   * @param mechanismFeaturesSupport
   *          Supported mechanism features.
   * @exception X509ExtensionException
   *              Key usage extension processing failed.
   * @exception CertificateException
   *              Parsing of the certificate failed.
   */
  protected void setKeyAttributes(iaik.pkcs.pkcs11.objects.PublicKey keyTemplate,
      X509Certificate certificate, MechanismInfo mechanismFeaturesSupport)
      throws X509ExtensionException, CertificateException {
    if (keyTemplate == null) {
      throw new NullPointerException(
          "Argument \"keyTemplate\" must not be null.");
    }
    KeyUsage keyUsageExtension = null;
    if (certificate != null) {
      iaik.x509.X509Certificate x509Certificate = ((certificate instanceof
          iaik.x509.X509Certificate) ? (iaik.x509.X509Certificate)certificate
          : new iaik.x509.X509Certificate(certificate.getEncoded()));
      keyUsageExtension = (KeyUsage)x509Certificate.getExtension(KeyUsage.oid);
    }
    if (keyUsageExtension != null) {
      int keyUsageValue = keyUsageExtension.get();
      // Encrypt follows data encipherment only, unlike decrypt on the private side, which also
      // accepts key encipherment. Key encipherment enables wrap instead.
      if (mechanismFeaturesSupport != null) {
        keyTemplate.getEncrypt().setBooleanValue(
            (((keyUsageValue & KeyUsage.dataEncipherment) != 0) && mechanismFeaturesSupport.
            isEncrypt()));
        keyTemplate.getVerify().setBooleanValue(
            ((((keyUsageValue & KeyUsage.digitalSignature) != 0) ||
              ((keyUsageValue & KeyUsage.keyCertSign) != 0) ||
              ((keyUsageValue & KeyUsage.cRLSign) != 0) ||
              ((keyUsageValue & KeyUsage.nonRepudiation) != 0)) &&
            mechanismFeaturesSupport.isVerify()));
        keyTemplate.getVerifyRecover().setBooleanValue(
            ((((keyUsageValue & KeyUsage.digitalSignature) != 0) ||
              ((keyUsageValue & KeyUsage.keyCertSign) != 0) ||
              ((keyUsageValue & KeyUsage.cRLSign) != 0) ||
              ((keyUsageValue & KeyUsage.nonRepudiation) != 0)) &&
            mechanismFeaturesSupport.isVerifyRecover()));
        keyTemplate.getDerive().setBooleanValue(
            (((keyUsageValue & KeyUsage.keyAgreement) != 0) &&
            mechanismFeaturesSupport.isDerive()));
        keyTemplate.getWrap().setBooleanValue(
            (((keyUsageValue & KeyUsage.keyEncipherment) != 0) &&
            mechanismFeaturesSupport.isWrap()));
      } else {
        keyTemplate.getEncrypt().setBooleanValue(
            (((keyUsageValue & KeyUsage.dataEncipherment) != 0)));
        keyTemplate.getVerify().setBooleanValue(
            ((((keyUsageValue & KeyUsage.digitalSignature) != 0) ||
            ((keyUsageValue & KeyUsage.keyCertSign) != 0) ||
              ((keyUsageValue & KeyUsage.cRLSign) != 0) ||
            ((keyUsageValue & KeyUsage.nonRepudiation) != 0))));
        keyTemplate.getVerifyRecover().setBooleanValue(
            ((((keyUsageValue & KeyUsage.digitalSignature) != 0) ||
            ((keyUsageValue & KeyUsage.keyCertSign) != 0) ||
              ((keyUsageValue & KeyUsage.cRLSign) != 0) ||
            ((keyUsageValue & KeyUsage.nonRepudiation) != 0))));
        keyTemplate.getDerive().setBooleanValue(
            ((keyUsageValue & KeyUsage.keyAgreement) != 0));
        keyTemplate.getWrap().setBooleanValue(
            ((keyUsageValue & KeyUsage.keyEncipherment) != 0));
      }
    } else {
      if (mechanismFeaturesSupport != null) {
        keyTemplate.getVerify().setBooleanValue(mechanismFeaturesSupport.isVerify());
        keyTemplate.getVerifyRecover().setBooleanValue(mechanismFeaturesSupport.isVerifyRecover());
        keyTemplate.getEncrypt().setBooleanValue(mechanismFeaturesSupport.isEncrypt());
        keyTemplate.getDerive().setBooleanValue(mechanismFeaturesSupport.isDerive());
        keyTemplate.getWrap().setBooleanValue(mechanismFeaturesSupport.isWrap());
      } else {
        keyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
        keyTemplate.getVerifyRecover().setBooleanValue(Boolean.TRUE);
        keyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
        keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
        keyTemplate.getWrap().setBooleanValue(Boolean.TRUE);
      }
    }
  }

  /**
   * Set whether read protected PKCS#11 keys are read on demand only.
   * 
   * @param readProtectedKeyOnDemand
   *          Read protect PKCS#11 key objects?
   */
  protected synchronized void setReadProtectedKeyOnDemand(
      boolean readProtectedKeyOnDemand) {

    // we should only do anything if the value indeed changes
    if (readProtectedKeyOnDemand == useUserSession_) {
      // The two values are inverses, so equality here means the setting changes. Example:
      // useUserSession_ true with on-demand true becomes false. The snapshot is then marked stale,
      // because which objects are visible depends on the login.
      useUserSession_ = ! readProtectedKeyOnDemand;
      setUpToDate(false);
    }
  }

  /**
   * Set the up to date flag. Only use if you know what you are doing.
   * 
   * @param upToDate
   *  Is this <code>KeyStoreSpi</code> up to date?
   */
  protected void setUpToDate(boolean upToDate) {
    isUpToDate_ = upToDate;
  }
  /**
   * Did the token change? Note that this is not the same check as
   * <code>isUpToDate</code>. If we don't have a token, no change occured.
   * 
   * @return True, if the token has changed, i.e. the serial no or the label
   *         changed.
   * @exception TokenException
   *              If the token has been disconnected.
   * 
   */
  protected synchronized boolean tokenChanged() throws TokenException {
    boolean tokenChanged = false;
    if (tokenManager_.isTokenPresent()) {
      TokenInfo currentTokenInfo = tokenManager_.getToken().getTokenInfo();
      // Only the token identity is compared, not free memory as in isUpToDate, so writes to the
      // same token do not count as a change.
      if (infoOfRecentToken_ == null
          || ! infoOfRecentToken_.getLabel().equals(currentTokenInfo.getLabel())
          || ! infoOfRecentToken_.getManufacturerID().equals(
          currentTokenInfo.getManufacturerID())
          || ! infoOfRecentToken_.getModel().equals(currentTokenInfo.getModel())
          || ! infoOfRecentToken_.getSerialNumber().equals(
          currentTokenInfo.getSerialNumber())) {
        tokenChanged = true;
      }
    } else if (infoOfRecentToken_ != null) {
      tokenChanged = true;

    }
    return (tokenChanged);
  }

  /**
   * Update all tables to reflect the objects currently found on the token.
   * 
   */
  protected synchronized void updateTables() {
    try {

      // Token info is read before the objects, so later isUpToDate checks compare against the
      // state at read time. The flag is set only after a successful read, so a failure leaves the
      // snapshot stale and the next access retries.
      infoOfRecentToken_ = tokenManager_.getToken().getTokenInfo();

      // read keys, certificates and certificate chains
      findKeysAndCertificateTables();

      setUpToDate(true);
    } catch (KeyStoreException e) {
        throw new IAIKPkcs11Exception(e.toString());
    } catch (TokenException e) {
        throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Write the provider name to the stream.
   * 
   * @param providerName
   *          Provider name to be written.
   * @param outputStream
   *          Stream to write to.
   * @exception IOException
   *              If writing the provider name fails.
   */
  protected void writeProviderName(String providerName,
      OutputStream outputStream) throws IOException {
    // UTF-8 matches readProviderName. Nothing else is written, because the reader takes the whole
    // stream as the name.
    outputStream.write(providerName.getBytes("UTF-8"));
  }
}
