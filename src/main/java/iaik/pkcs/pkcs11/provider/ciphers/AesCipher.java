package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class provides an implementation of AES transformations using PKCS#11 AES mechanisms
 * via a javax.crypto.CipherSpi interface.
 */
public class AesCipher extends BlockCipher
{

	/**
	 * The cipher name to delegate all software calculations to.
	 */
	protected static final String CIPHER_NAME = "AES";

	/**
	 * The default PKCS#11 mechanism to use.
	 */
	protected static final Mechanism DEFAULT_MECHANISM = Mechanism.AES_ECB;

	/**
	 * The hashtable containing all combinations of modes and padding with their
	 * corresponsing PKCS#11 mechanisms. Keys are Strings in the form
	 * <mode>/<padding>, and the elements are Mechanism objects.
	 */
	protected static Hashtable cipherModePaddingMechansims_;

	/**
	 * Checks that the key object is not null and is an AES secret key.
	 *
	 * @param keyObject
	 *            must be of type AESSecretKey.
	 * @throws InvalidKeyException
	 */
	protected void checkKeyObject(Key keyObject) throws InvalidKeyException
	{
		// Null is treated as a programming error and raises NullPointerException; a key object of
		// any other type raises InvalidKeyException instead.
		if (keyObject == null)
			throw new NullPointerException("Argument \"keyObject\" must not be null.");

		if (!(keyObject instanceof AESSecretKey))
			throw new InvalidKeyException(
					"PKCS#11 key object inside IAIKPKCS11SecretKey must be of type AESSecretKey");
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
		// Built once and shared by all AesCipher instances. Keys must stay lowercase because
		// lookups lowercase "mode/padding" first.
		if (cipherModePaddingMechansims_ == null) {
			Hashtable elements = new Hashtable(3);

			elements.put("ecb/nopadding", Mechanism.AES_ECB);
			elements.put("cbc/nopadding", Mechanism.AES_CBC);
			elements.put("cbc/pkcs5padding", Mechanism.AES_CBC_PAD);
			cipherModePaddingMechansims_ = elements;
		}

		return cipherModePaddingMechansims_;
	}

	protected int pkcs11GetOutputSize(int inputLen)
	{
		int returnValue = -1;
		// Allows two 16-byte blocks minus one beyond the input, e.g. 10 bytes gives 41. A negative
		// length gives -1.
		if (inputLen >= 0)
			returnValue = inputLen + 31;

		return returnValue;
	}

	protected iaik.pkcs.pkcs11.Mechanism[] getUsedMechanisms()
	{
		// Order matters: row i of getUsedMechanismFeatures describes entry i here.
		if (usedMechanisms_ == null) {
			usedMechanisms_ = new Mechanism[] { Mechanism.AES_CBC_PAD, Mechanism.AES_ECB,
					Mechanism.AES_CBC };
		}
		return usedMechanisms_;
	}

	/**
	 * @return always 16.
	 */
	protected int pkcs11GetBlockSize()
	{
		return 16;
	}

	protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException
	{
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");

		int returnValue = -1;
		if (key instanceof IAIKPKCS11SecretKey) {
			IAIKPKCS11SecretKey pkcs11Key = (IAIKPKCS11SecretKey) key;
			SecretKey secretKey = (SecretKey) pkcs11Key.getKeyObject();

			if (secretKey instanceof AESSecretKey) {
				AESSecretKey aesSecretKey = (AESSecretKey) secretKey;
				// The value length is in bytes; shifting by 3 gives bits, e.g. 32 bytes gives 256.
				returnValue = aesSecretKey.getValueLen().getLongValue().intValue() << 3;
			} else
				throw new InvalidKeyException(
						"The provided IAIKPKCS11SecretKey must contain a AES secret key but contains: "
								+ secretKey.toString());
		} else
			throw new InvalidKeyException(
					"The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());

		return returnValue;
	}
}
