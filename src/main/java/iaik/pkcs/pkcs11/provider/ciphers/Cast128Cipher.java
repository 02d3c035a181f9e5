package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class provides an implementation of CAST128 transformations using
 * PKCS#11 CAST128 mechanisms via a javax.crypto.CipherSpi interface.
 */
public class Cast128Cipher extends BlockCipher
{
	/**
	 * The cipher name to delegate all software calculations to.
	 */
	protected static final String CIPHER_NAME = "CAST128";

	/**
	 * The default PKCS#11 mechanism to use.
	 */
	protected static final Mechanism DEFAULT_MECHANISM = Mechanism.CAST128_ECB;

	/**
	 * The hashtable containing all combinations of modes and padding with their
	 * corresponsing PKCS#11 mechanisms. Keys are Strings in the form
	 * <mode>/<padding>, and the elements are Mechanism objects.
	 */
	protected static Hashtable cipherModePaddingMechansims_;

	/**
	 * Checks that the key object is not null and is a CAST5 or CAST128 secret
	 * key.
	 *
	 * @param keyObject
	 *            must be of type CAST5SecretKey or CAST128SecretKey.
	 * @throws InvalidKeyException
	 */
	protected void checkKeyObject(Key keyObject) throws InvalidKeyException
	{
		if (keyObject == null)
			throw new NullPointerException("Argument \"keyObject\" must not be null.");

		// Both CAST5 and CAST128 key objects are accepted for the same CAST128 mechanisms. Null
		// raises NullPointerException; any other type raises InvalidKeyException.
		if (!(keyObject instanceof CAST5SecretKey) && !(keyObject instanceof CAST128SecretKey))
			throw new InvalidKeyException(
					"PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CAST5SecretKey or CAST128SecretKey");
	}

	protected String getAlgorithmName()
	{
		return CIPHER_NAME;
	}

	protected Mechanism getDefaultMechanism()
	{
		return DEFAULT_MECHANISM;
	}

	protected Hashtable getModePaddingMechanisms()
	{

		// Built once and shared by all Cast128Cipher instances. Keys stay lowercase to match the
		// lowercased lookup.
		if (cipherModePaddingMechansims_ == null) {
			Hashtable elements = new Hashtable(3);

			elements.put("ecb/nopadding", Mechanism.CAST128_ECB);
			elements.put("cbc/nopadding", Mechanism.CAST128_CBC);
			elements.put("cbc/pkcs5padding", Mechanism.CAST128_CBC_PAD);

			cipherModePaddingMechansims_ = elements;
		}

		return cipherModePaddingMechansims_;
	}

	protected Mechanism[] getUsedMechanisms()
	{
		if (usedMechanisms_ == null) {
			// Order matters: row i of getUsedMechanismFeatures describes entry i here.
			usedMechanisms_ = new Mechanism[] { Mechanism.CAST128_CBC_PAD, Mechanism.CAST128_ECB,
					Mechanism.CAST128_CBC };
		}
		return usedMechanisms_;
	}

	/**
	 * @return always 8.
	 */
	protected int pkcs11GetBlockSize()
	{
		return 8;
	}

	protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException
	{
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");

		int returnValue = -1;
		if (key instanceof IAIKPKCS11SecretKey) {
			IAIKPKCS11SecretKey pkcs11Key = (IAIKPKCS11SecretKey) key;
			SecretKey secretKey = (SecretKey) pkcs11Key.getKeyObject();

			// Each accepted key type reports its value length in bytes; shifting by 3 gives bits,
			// e.g. 16 bytes gives 128.
			if (secretKey instanceof CAST5SecretKey) {
				CAST5SecretKey cast5SecretKey = (CAST5SecretKey) secretKey;
				returnValue = cast5SecretKey.getValueLen().getLongValue().intValue() << 3;
			} else if (secretKey instanceof CAST128SecretKey) {
				CAST128SecretKey cast128SecretKey = (CAST128SecretKey) secretKey;
				returnValue = cast128SecretKey.getValueLen().getLongValue().intValue() << 3;
			} else {
				throw new InvalidKeyException(
						"The provided IAIKPKCS11SecretKey must contain a CAST128 secret key but contains: "
								+ secretKey.toString());
			}
		} else {
			throw new InvalidKeyException(
					"The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
		}

		return returnValue;
	}

	protected int pkcs11GetOutputSize(int inputLen)
	{
		int returnValue = -1;
		// Allows two 8-byte blocks minus one beyond the input, e.g. 10 bytes gives 25. A negative
		// length gives -1.
		if (inputLen >= 0) {
			return inputLen + 15;
		}

		return returnValue;
	}
}
