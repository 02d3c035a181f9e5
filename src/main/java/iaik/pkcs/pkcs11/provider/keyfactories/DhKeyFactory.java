/*
 * Converts Diffie-Hellman keys between standard Java key specifications and PKCS#11 DH key objects
 * for a PKCS#11 key factory. The two generate methods take a PKCS11KeySpec that wraps either a raw
 * DH spec (p, g and x or y) or a DER encoding (PKCS#8 or X.509). They pull out prime, base and
 * value as unsigned byte arrays, set them on a DHPrivateKey or DHPublicKey object, merge in any
 * extra template from the wrapper and pass the result to the inherited createKey. pkcs11GetKeySpec
 * goes the other way: the verify methods first confirm that the three attributes of a provider
 * key's PKCS#11 object are present and not sensitive, and then it builds either a DH spec or a DER
 * encoding from them. Both generate methods store their argument in the inherited pkcs11KeySpec_
 * field before reading from it.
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
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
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
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Fills in the DH-specific hooks of PKCS11KeyFactory; both the algorithm name and the software
 * delegate name come from KEY_FACTORY_ALGORITHM_NAME.
 */
public class DhKeyFactory extends PKCS11KeyFactory {

    private static final boolean DEBUG = false;

    /**
     * Read by both getAlgorithmName and getSoftwareDelegateAlgorithm, so the two report the same
     * name.
     */
    protected static String KEY_FACTORY_ALGORITHM_NAME = "DH";

    protected String getAlgorithmName() {
        return KEY_FACTORY_ALGORITHM_NAME;
    }

    protected String getSoftwareDelegateAlgorithm() {
        return KEY_FACTORY_ALGORITHM_NAME;
    }

    /**
     * Builds a private key from either a DHPrivateKeySpec or a PKCS#8 encoding wrapped in a
     * PKCS11KeySpec. A null argument gives NullPointerException and any other argument type gives
     * IllegalArgumentException, not InvalidKeySpecException.
     */
    protected PrivateKey pkcs11GeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }

        if ((keySpec instanceof PKCS11KeySpec) == false) {
            throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
                    + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }
        // Kept in the inherited field; the extra key template is read back from it further down,
        // so this assignment must come before that read.
        pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

        KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
        byte[] base, prime, value;
        if (actualKeySpec instanceof DHPrivateKeySpec) {
            final DHPrivateKeySpec dhPrivateKeySpec = (DHPrivateKeySpec) actualKeySpec;

            // DHPrivateKeySpec exposes g, p and x as BigInteger; each becomes the byte form used
            // for the PKCS#11 base, prime and value attributes.
            base = Util.unsignedBigIntergerToByteArray(dhPrivateKeySpec.getG());
            prime = Util.unsignedBigIntergerToByteArray(dhPrivateKeySpec.getP());
            value = Util.unsignedBigIntergerToByteArray(dhPrivateKeySpec.getX());
        } else if (actualKeySpec instanceof PKCS8EncodedKeySpec) {
            byte[] encoding = ((PKCS8EncodedKeySpec) actualKeySpec).getEncoded();

            AlgorithmID algorithmID;
            BigInteger privateValue;
            ASN1Object keyParameters;
            BigInteger primeValue, baseValue;

            try {
                // Parsed as PrivateKeyInfo: component 0 is the version, which is not checked here,
                // component 1 the algorithm identifier and component 2 the OCTET STRING holding
                // the private value.
                ASN1 asn1 = new ASN1(encoding);
                algorithmID = new AlgorithmID(asn1.getComponentAt(1));
                byte[] privateValueEncoding = (byte[]) asn1.getComponentAt(2).getValue();
                // The octet string's bytes are themselves a DER INTEGER, so they are parsed a
                // second time to get x as a BigInteger.
                privateValue = (BigInteger) new ASN1(privateValueEncoding).toASN1Object().getValue();

                keyParameters = algorithmID.getParameter();
                // The prime and base exist only in the algorithm parameters, so an absent or NULL
                // parameter field cannot yield a usable key and is rejected.
                if ((keyParameters == null) || (keyParameters.isA(ASN.NULL) == true)) {
                    throw new InvalidKeySpecException("The private key spec does not contain key parameters, "
                            + "which are required by this key factory.");
                }

                if (keyParameters.isA(ASN.SEQUENCE) == false) {
                    throw new InvalidKeySpecException("The private key spec could not be parsed. "
                            + "The key parameters are no ASN.1 SEQUENCE.");
                }

                // Only the first two components are read; a third component, if present, is
                // ignored.
                if (keyParameters.countComponents() < 2) {
                    throw new InvalidKeySpecException("The private key spec could not be parsed. "
                            + "The key parameters do not have 2 components.");
                }

                // Component 0 is taken as the prime p and component 1 as the base g; reading them
                // the other way round would give the token a key with p and g exchanged.
                primeValue = (BigInteger) keyParameters.getComponentAt(0).getValue();
                baseValue = (BigInteger) keyParameters.getComponentAt(1).getValue();
            } catch (CodingException ex) {
                // Only CodingException from the ASN.1 layer is turned into InvalidKeySpecException
                // here.
                throw new InvalidKeySpecException("The private key spec could not be parsed: " + ex.toString());
            }

            base = Util.unsignedBigIntergerToByteArray(baseValue);
            prime = Util.unsignedBigIntergerToByteArray(primeValue);
            value = Util.unsignedBigIntergerToByteArray(privateValue);
        } else {
            // Any other inner spec type ends here, and so does a null inner spec, because
            // instanceof is false for null.
            throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                    + "type java.security.spec.DHPrivateKeySpec.");
        }

        // The three values go onto a fresh PKCS#11 DH private key object whose attributes form the
        // core of the template.
        DHPrivateKey privateKey = new DHPrivateKey();
        privateKey.getBase().setByteArrayValue(base);
        privateKey.getPrime().setByteArrayValue(prime);
        privateKey.getValue().setByteArrayValue(value);

        // The DH attributes are added first and the caller's extra template second;
        // pkcs11GeneratePublic adds them in the opposite order.
        GenericTemplate keyTemplate = new GenericTemplate();
        keyTemplate.addAllPresentAttributes(privateKey);
        iaik.pkcs.pkcs11.objects.Object additionalKeyTemplate = pkcs11KeySpec_.getKeyTemplate();
        if (additionalKeyTemplate != null) {
            keyTemplate.addAllPresentAttributes(additionalKeyTemplate);
        }

        // The merged template is handed to the inherited createKey, and its result is cast to
        // PrivateKey.
        return (PrivateKey) createKey(keyTemplate);
    }

    /**
     * Works like pkcs11GeneratePrivate but for public keys, accepting a DHPublicKeySpec or an
     * X.509 SubjectPublicKeyInfo encoding inside the PKCS11KeySpec.
     */
    protected PublicKey pkcs11GeneratePublic(final KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }

        if ((keySpec instanceof PKCS11KeySpec) == false) {
            throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
                    + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }
        pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

        KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
        byte[] base, prime, value;
        if (actualKeySpec instanceof DHPublicKeySpec) {
            final DHPublicKeySpec dhPublicKeySpec = (DHPublicKeySpec) actualKeySpec;

            // DHPublicKeySpec gives the public value y, which becomes the value attribute.
            base = Util.unsignedBigIntergerToByteArray(dhPublicKeySpec.getG());
            prime = Util.unsignedBigIntergerToByteArray(dhPublicKeySpec.getP());
            value = Util.unsignedBigIntergerToByteArray(dhPublicKeySpec.getY());
        } else if (actualKeySpec instanceof X509EncodedKeySpec) {
            byte[] encoding = ((X509EncodedKeySpec) actualKeySpec).getEncoded();

            AlgorithmID algorithmID;
            BigInteger publicValue;
            ASN1Object keyParameters;
            BigInteger primeValue, baseValue;

            try {
                // SubjectPublicKeyInfo has no version, so the algorithm identifier is component 0
                // and the BIT STRING with the public value is component 1, one position earlier
                // than in the PKCS#8 case.
                ASN1 asn1 = new ASN1(encoding);
                algorithmID = new AlgorithmID(asn1.getComponentAt(0));
                byte[] publicValueEncoding = (byte[]) asn1.getComponentAt(1).getValue();
                // The BIT STRING content is a DER INTEGER, parsed again to obtain y.
                publicValue = (BigInteger) new ASN1(publicValueEncoding).toASN1Object().getValue();

                keyParameters = algorithmID.getParameter();
                // As for private keys, p and g can only come from the parameters, so missing or
                // NULL parameters are rejected.
                if ((keyParameters == null) || (keyParameters.isA(ASN.NULL) == true)) {
                    throw new InvalidKeySpecException("The public key spec does not contain key parameters, "
                            + "which are required by this key factory.");
                }

                if (keyParameters.isA(ASN.SEQUENCE) == false) {
                    throw new InvalidKeySpecException("The public key spec could not be parsed. "
                            + "The key parameters are no ASN.1 SEQUENCE.");
                }

                if (keyParameters.countComponents() < 2) {
                    throw new InvalidKeySpecException("The public key spec could not be parsed. "
                            + "The key parameters do not have 2 components.");
                }

                // Component 0 is the prime and component 1 the base; further components are not
                // read.
                primeValue = (BigInteger) keyParameters.getComponentAt(0).getValue();
                baseValue = (BigInteger) keyParameters.getComponentAt(1).getValue();
            } catch (CodingException ex) {
                throw new InvalidKeySpecException("The public key spec could not be parsed: " + ex.toString());
            }

            base = Util.unsignedBigIntergerToByteArray(baseValue);
            prime = Util.unsignedBigIntergerToByteArray(primeValue);
            value = Util.unsignedBigIntergerToByteArray(publicValue);
        } else {
            // Reached for any other inner spec type, including null.
            throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                    + "type java.security.spec.DHPublicKeySpec.");
        }

        DHPublicKey publicKey = new DHPublicKey();
        publicKey.getBase().setByteArrayValue(base);
        publicKey.getPrime().setByteArrayValue(prime);
        publicKey.getValue().setByteArrayValue(value);

        // Here the caller's extra template is added before the DH attributes, the reverse of the
        // private-key path.
        GenericTemplate keyTemplate = new GenericTemplate();
        iaik.pkcs.pkcs11.objects.Object additionalKeyTemplate = pkcs11KeySpec_.getKeyTemplate();
        if (additionalKeyTemplate != null) {
            keyTemplate.addAllPresentAttributes(additionalKeyTemplate);
        }
        keyTemplate.addAllPresentAttributes(publicKey);

        return (PublicKey) createKey(keyTemplate);
    }

    /**
     * Returns a DHPublicKeySpec, DHPrivateKeySpec, X509EncodedKeySpec or PKCS8EncodedKeySpec for a
     * provider key. The requested class is compared with equals, so only these four exact classes
     * match, not subclasses. Public specs need an IAIKPKCS11PublicKey holding a DHPublicKey, and
     * private specs need an IAIKPKCS11PrivateKey holding a DHPrivateKey.
     */
    protected KeySpec pkcs11GetKeySpec(final Key key, final Class keySpecClass)
            throws InvalidKeySpecException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        KeySpec keySpec = null;

        if (keySpecClass.equals(DHPublicKeySpec.class)) {
            if ((key instanceof IAIKPKCS11PublicKey) == false) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey "
                        + "to get a DHPublicKeySpec.");
            }
            IAIKPKCS11PublicKey pkcs11Key = (IAIKPKCS11PublicKey) key;

            iaik.pkcs.pkcs11.objects.Key pkcs11KeyObject = pkcs11Key.getKeyObject();
            if ((pkcs11KeyObject instanceof DHPublicKey) == false) {
                throw new InvalidKeySpecException("This factory does only accept DH keys, "
                        + "but the PKCS#11 key object in the given key is: " + pkcs11KeyObject);
            }

            DHPublicKey dhPublicKey = (DHPublicKey) pkcs11KeyObject;

            // Runs before any attribute value is read, so an absent or sensitive attribute stops
            // the call with an exception before any value is used.
            verifyPublicKeyExtractable(dhPublicKey);

            ByteArrayAttribute baseAttribute = dhPublicKey.getBase();
            ByteArrayAttribute primeAttribute = dhPublicKey.getPrime();
            ByteArrayAttribute valueAttribute = dhPublicKey.getValue();

            byte[] base = baseAttribute.getByteArrayValue();
            byte[] prime = primeAttribute.getByteArrayValue();
            byte[] value = valueAttribute.getByteArrayValue();

            // The constructor takes (y, p, g). Signum 1 makes each byte array an unsigned
            // magnitude: the single byte 0x80 gives 128, whereas new BigInteger(new byte[]{(byte)
            // 0x80}) would give -128.
            keySpec = new DHPublicKeySpec(new BigInteger(1, value), new BigInteger(1, prime),
                    new BigInteger(1, base));
        } else if (keySpecClass.equals(DHPrivateKeySpec.class)) {
            if ((key instanceof IAIKPKCS11PrivateKey) == false) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey "
                        + "to get a DHPrivateKeySpec.");
            }
            IAIKPKCS11PrivateKey pkcs11Key = (IAIKPKCS11PrivateKey) key;

            iaik.pkcs.pkcs11.objects.Key pkcs11KeyObject = pkcs11Key.getKeyObject();
            if ((pkcs11KeyObject instanceof DHPrivateKey) == false) {
                throw new InvalidKeySpecException("This factory does only accept DH keys, "
                        + "but the PKCS#11 key object in the given key is: " + pkcs11KeyObject);
            }

            DHPrivateKey dhPrivateKey = (DHPrivateKey) pkcs11KeyObject;

            // If the token marks any of the three attributes sensitive, as it may for the private
            // value, this throws NonExtractableComponentException and no spec is returned.
            verifyPrivateKeyExtractable(dhPrivateKey);

            ByteArrayAttribute baseAttribute = dhPrivateKey.getBase();
            ByteArrayAttribute primeAttribute = dhPrivateKey.getPrime();
            ByteArrayAttribute valueAttribute = dhPrivateKey.getValue();

            byte[] base = baseAttribute.getByteArrayValue();
            byte[] prime = primeAttribute.getByteArrayValue();
            byte[] value = valueAttribute.getByteArrayValue();

            // DHPrivateKeySpec also takes its arguments as (x, p, g), with the value first.
            keySpec = new DHPrivateKeySpec(new BigInteger(1, value), new BigInteger(1, prime),
                    new BigInteger(1, base));
        } else if (keySpecClass.equals(X509EncodedKeySpec.class)) {
            if ((key instanceof IAIKPKCS11PublicKey) == false) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey "
                        + "to get a X509EncodedKeySpec.");
            }
            IAIKPKCS11PublicKey pkcs11Key = (IAIKPKCS11PublicKey) key;

            iaik.pkcs.pkcs11.objects.Key pkcs11KeyObject = pkcs11Key.getKeyObject();
            if ((pkcs11KeyObject instanceof DHPublicKey) == false) {
                throw new InvalidKeySpecException("This factory does only accept DH keys, "
                        + "but the PKCS#11 key object in the given key is: " + pkcs11KeyObject);
            }

            DHPublicKey dhPublicKey = (DHPublicKey) pkcs11KeyObject;

            verifyPublicKeyExtractable(dhPublicKey);

            ByteArrayAttribute baseAttribute = dhPublicKey.getBase();
            ByteArrayAttribute primeAttribute = dhPublicKey.getPrime();
            ByteArrayAttribute valueAttribute = dhPublicKey.getValue();

            byte[] base = baseAttribute.getByteArrayValue();
            byte[] prime = primeAttribute.getByteArrayValue();
            byte[] value = valueAttribute.getByteArrayValue();

            byte[] encoding;
            try {
                // A clone of the shared dhKeyAgreement identifier, so that setting the parameters
                // below does not change the static instance.
                AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.dhKeyAgreement.clone();
                // y is DER-encoded as an INTEGER and wrapped in the BIT STRING, as
                // SubjectPublicKeyInfo requires; DER adds a leading zero byte when the top bit is
                // set, so 128 encodes as 02 02 00 80.
                byte[] valueEncoding = new ASN1(new INTEGER(new BigInteger(1, value))).toByteArray();
                // Parameters are written prime first, then base, the same order the generate
                // methods read them in, so an encoding produced here can be passed back to
                // pkcs11GeneratePublic.
                SEQUENCE dhKeyParams = new SEQUENCE();
                dhKeyParams.addComponent(new INTEGER(new BigInteger(1, prime)));
                dhKeyParams.addComponent(new INTEGER(new BigInteger(1, base)));
                algorithmID.setParameter(dhKeyParams);
                // The outer SEQUENCE holds only the algorithm identifier and the BIT STRING, with
                // no version field.
                SEQUENCE innerSequence = new SEQUENCE();
                innerSequence.addComponent(algorithmID.toASN1Object());
                innerSequence.addComponent(new BIT_STRING(valueEncoding));
                encoding = DerCoder.encode(innerSequence);
            } catch (CodingException ex) {
                throw new InvalidKeySpecException("Error during encoding of DH public key: " + ex.toString());
            }

            keySpec = new X509EncodedKeySpec(encoding);
        } else if (keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
            if ((key instanceof IAIKPKCS11PrivateKey) == false) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey "
                        + "to get a PKCS8EncodedKeySpec.");
            }
            IAIKPKCS11PrivateKey pkcs11Key = (IAIKPKCS11PrivateKey) key;

            iaik.pkcs.pkcs11.objects.Key pkcs11KeyObject = pkcs11Key.getKeyObject();
            if ((pkcs11KeyObject instanceof DHPrivateKey) == false) {
                throw new InvalidKeySpecException("This factory does only accept DH keys, "
                        + "but the PKCS#11 key object in the given key is: " + pkcs11KeyObject);
            }

            DHPrivateKey dhPrivateKey = (DHPrivateKey) pkcs11KeyObject;

            verifyPrivateKeyExtractable(dhPrivateKey);

            ByteArrayAttribute baseAttribute = dhPrivateKey.getBase();
            ByteArrayAttribute primeAttribute = dhPrivateKey.getPrime();
            ByteArrayAttribute valueAttribute = dhPrivateKey.getValue();

            byte[] base = baseAttribute.getByteArrayValue();
            byte[] prime = primeAttribute.getByteArrayValue();
            byte[] value = valueAttribute.getByteArrayValue();

            byte[] encoding;
            try {
                // Cloned for the same reason as in the X.509 branch, so the shared identifier
                // keeps its own parameters.
                AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.dhKeyAgreement.clone();
                byte[] valueEncoding = new ASN1(new INTEGER(new BigInteger(1, value))).toByteArray();
                ASN1Object dhKeyParams = new SEQUENCE();
                ((ConstructedType) dhKeyParams).addComponent(new INTEGER(new BigInteger(1, prime)));
                ((ConstructedType) dhKeyParams).addComponent(new INTEGER(new BigInteger(1, base)));
                algorithmID.setParameter(dhKeyParams);
                ConstructedType innerSequence = new SEQUENCE();
                // PrivateKeyInfo starts with the version, then the algorithm identifier, then an
                // OCTET STRING holding x as a DER INTEGER, which matches the component positions
                // pkcs11GeneratePrivate reads.
                innerSequence.addComponent(new INTEGER(PKCS8_VERSION));
                innerSequence.addComponent(algorithmID.toASN1Object());
                innerSequence.addComponent(new OCTET_STRING(valueEncoding));
                encoding = DerCoder.encode(innerSequence);
            } catch (CodingException ex) {
                throw new InvalidKeySpecException("Error during encoding of DH private key: " + ex.toString());
            }

            keySpec = new PKCS8EncodedKeySpec(encoding);
        } else {
            // Any requested class other than the four above is rejected here.
            throw new InvalidKeySpecException(
                    "The given key spec class is invalid. It must be of either DHPublicKeySpec, DHPrivateKeySpec, "
                            + "X509EncodedKeySpec or PKCS8EncodedKeySpec.");
        }

        return keySpec;
    }

    /**
     * Checks that base, prime and value are all present and that none is sensitive. All presence
     * checks run before any sensitivity check, each in the order base, prime, value, so the first
     * failing attribute decides the message. An absent attribute raises IAIKPkcs11Exception and a
     * sensitive one raises NonExtractableComponentException.
     */
    protected void verifyPrivateKeyExtractable(final DHPrivateKey dhPrivateKey)
            throws NonExtractableComponentException, IAIKPkcs11Exception {
        Attribute baseAttribute = dhPrivateKey.getBase();
        Attribute primeAttribute = dhPrivateKey.getPrime();
        Attribute valueAttribute = dhPrivateKey.getValue();

        if (baseAttribute.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a base attribute.");
        }

        if (primeAttribute.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a prime attribute.");
        }

        if (valueAttribute.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a value attribute.");
        }

        if (baseAttribute.isSensitive() == true) {
            throw new NonExtractableComponentException("The PKCS#11 DH key object's base attribute is sensitive.");
        }

        if (primeAttribute.isSensitive() == true) {
            throw new NonExtractableComponentException("The PKCS#11 DH key object's prime attribute is sensitive.");
        }

        if (valueAttribute.isSensitive() == true) {
            throw new NonExtractableComponentException("The PKCS#11 DH key object's value attribute is sensitive.");
        }
    }

    /**
     * Applies the same checks and exception types as verifyPrivateKeyExtractable to a DH public
     * key object; both public-key branches of pkcs11GetKeySpec call it.
     */
    protected void verifyPublicKeyExtractable(final DHPublicKey dhPublicKey)
            throws NonExtractableComponentException, IAIKPkcs11Exception {
        Attribute baseAttribute = dhPublicKey.getBase();
        Attribute primeAttribute = dhPublicKey.getPrime();
        Attribute valueAttribute = dhPublicKey.getValue();

        if (baseAttribute.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a base attribute.");
        }

        if (primeAttribute.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a prime attribute.");
        }

        if (valueAttribute.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 DH key object does not possess a value attribute.");
        }

        if (baseAttribute.isSensitive() == true) {
            throw new NonExtractableComponentException("The PKCS#11 DH key object's base attribute is sensitive.");
        }

        if (primeAttribute.isSensitive() == true) {
            throw new NonExtractableComponentException("The PKCS#11 DH key object's prime attribute is sensitive.");
        }

        if (valueAttribute.isSensitive() == true) {
            throw new NonExtractableComponentException("The PKCS#11 DH key object's value attribute is sensitive.");
        }
    }

}
