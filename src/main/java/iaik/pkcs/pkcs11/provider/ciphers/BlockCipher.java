package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Abstract class for secret key block cipher implementations.
 */
public abstract class BlockCipher extends PKCS11Cipher
{

	/**
	 * Should we output debugging information.
	 */
	private static final boolean DEBUG = false;

	/**
	 * The default cipher mode.
	 */
	protected static final String DEFAULT_MODE = "ECB";

	/**
	 * The default padding scheme.
	 */
	protected static final String DEFAULT_PADDING = "NoPadding";

	/**
	 * Shared by every BlockCipher subclass and filled lazily with lowercase names, so the support
	 * checks are case-insensitive.
	 */
	protected static Vector supportedModes_;

	protected static Vector supportedPaddings_;

	/**
	 * The hashtable containing all combinations of modes and padding with their
	 * corresponsing PKCS#11 mechanisms. Keys are Strings in the form
	 * <mode>/<padding>, and the elements are Mechanism objects.
	 */
	protected Hashtable modePaddingMechanisms_;

	/**
	 * The IvParameterSpec to use for the cipher engine.
	 */
	protected IvParameterSpec ivParameterSpec_;

	/**
	 * Was the iv parameter spec changed.
	 */
	protected boolean ivParameterSpecChanged_;

	/**
	 * Default constructor for a BlockCipher.
	 */
	public BlockCipher()
	{
		// Called from the constructor before subclass fields are set. The subclass tables live in
		// static fields, so this works at this point.
		modePaddingMechanisms_ = getModePaddingMechanisms();
		mode_ = getDefaultMode();
		padding_ = getDefaultPadding();
	}

	/**
	 * The block cipher checks if keyObject is not null and is an instance of
	 * SecretKey.
	 *
	 * @param keyObject
	 *            must be of type SecretKey
	 * @throws InvalidKeyException
	 */
	protected void checkKeyObject(Key keyObject) throws InvalidKeyException
	{
		if (keyObject == null)
			throw new NullPointerException("Argument \"keyObject\" must not be null.");

		if (!(keyObject instanceof SecretKey))
			throw new InvalidKeyException(
					"PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
	}

	protected abstract Mechanism getDefaultMechanism();

	/**
	 * Default implementation uses ECB mode.
	 *
	 * @return always "ECB".
	 */
	protected String getDefaultMode()
	{
		return DEFAULT_MODE;
	}

	/**
	 * Default implementation uses no padding.
	 *
	 * @return always "NoPadding".
	 */
	protected String getDefaultPadding()
	{
		return DEFAULT_PADDING;
	}

	/**
	 * Returns the corresponding padding mechanism for current mode and padding,
	 * if available.
	 *
	 * @return the padding mechanism.
	 */
	protected Mechanism getMechanism()
	{
		// Rebuilds mechanism_ only after the mode, padding or IV changed; otherwise the cached
		// mechanism is returned. An unsupported combination yields null and still clears the
		// flags, so null keeps coming back until one of them changes again.
		Mechanism newMechanism = null;

		if ((modeChanged_ == true) || (paddingChanged_ == true)
				|| (ivParameterSpecChanged_ == true)) {

			try {
				newMechanism = getMechanismForModeAndPadding();
			} catch (NoSuchAlgorithmException ex) {
				newMechanism = null;
			}

			// The IV is set on the clone from getMechanismForModeAndPadding, so the shared table
			// entry never carries an IV. ECB mechanisms get no parameters.
			if ((newMechanism != null) && mode_.equalsIgnoreCase("cbc") && ivParameterSpec_ != null) {
				// CBC needs an iv to be specified in any case (in case of
				// encryption, if no IV is specified a random IV is
				// generated)
				byte[] iv = ivParameterSpec_.getIV();
				newMechanism
						.setParameters(new InitializationVectorParameters(
								iv));
			}

			mechanism_ = newMechanism;

			modeChanged_ = false;
			paddingChanged_ = false;
			ivParameterSpecChanged_ = false;
		}

		return mechanism_;
	} // getMechanism()

	/**
	 * Returns the corresponding padding mechanism for current mode and padding,
	 * if available.
	 *
	 * @return the padding mechanism.
	 *
	 * @exception NoSuchAlgorithmException
	 *                if no mechanism is known for the current combination of
	 *                mode and padding.
	 */
	protected Mechanism getMechanismForModeAndPadding() throws NoSuchAlgorithmException
	{

		Mechanism newMechanism = null; // return value

		StringBuffer modeAndPadding = null;
		String keyString = null;

		modeAndPadding = new StringBuffer(16);
		modeAndPadding.append(mode_);
		modeAndPadding.append('/');
		modeAndPadding.append(padding_);
		// Lowercased so that "CBC/PKCS5Padding" and "cbc/pkcs5padding" hit the same table key.
		keyString = modeAndPadding.toString().toLowerCase();
		if (modePaddingMechanisms_.containsKey(keyString)) {
			Mechanism m = (Mechanism) modePaddingMechanisms_.get(keyString);

			// Cloned because table entries are shared statics and getMechanism attaches parameters
			// to the result.
			if (m != null)
				newMechanism = (Mechanism) m.clone();
			else
				throw new NoSuchAlgorithmException(
						"Combination of mode and padding not supported: " + keyString);
		} else
			throw new NoSuchAlgorithmException(
					"Combination of mode and padding not supported: " + keyString);

		return newMechanism;
	} // getMechanismForModeAndPadding()

	protected abstract Hashtable getModePaddingMechanisms();

	protected iaik.pkcs.pkcs11.MechanismInfo[][] getUsedMechanismFeatures()
	{
		// One row per entry of getUsedMechanisms (three in each subclass), each row allowing both
		// encryption and decryption.
		if (usedMechanismInfos_ == null) {
			MechanismInfo encrypt = new MechanismInfo(); // [0] == encrypt
			encrypt.setEncrypt(true);

			MechanismInfo decrypt = new MechanismInfo(); // [1] == decrypt
			decrypt.setDecrypt(true);

			usedMechanismInfos_ = new MechanismInfo[][] { { encrypt, decrypt },
					{ encrypt, decrypt },
					{ encrypt, decrypt } };
		}
		return usedMechanismInfos_;
	}

	protected boolean isModeSupported(String mode)
	{
		boolean returnValue = false;
		// Null never matches.
		if (mode != null) {
			if (supportedModes_ == null) {
				Vector modes = new Vector(2);
				modes.add("ecb");
				modes.add("cbc");
				supportedModes_ = modes;
			}
			returnValue = supportedModes_.contains(mode.toLowerCase());
		}
		return returnValue;
	}

	protected boolean isPaddingSupported(String padding)
	{
		boolean returnValue = false;
		if (padding != null) {
			if (supportedPaddings_ == null) {
				Vector paddings = new Vector(2);
				paddings.add("nopadding");
				paddings.add("pkcs5padding");

				supportedPaddings_ = paddings;
			}
			returnValue = supportedPaddings_.contains(padding.toLowerCase());
		}
		return returnValue;
	}

	protected abstract int pkcs11GetBlockSize();

	protected byte[] pkcs11GetIV()
	{
		if (ivParameterSpec_ != null)
			return ivParameterSpec_.getIV();
		else
			return null;
	}

	protected abstract int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException;

	protected AlgorithmParameters pkcs11GetParameters()
	{
		// Built lazily from the IV through the delegate provider and cached until pkcs11Init
		// clears parameters_. Without an IV, whatever parameters_ holds is returned unchanged.
		if (ivParameterSpec_ != null) {
			if (parameters_ == null) {
				AlgorithmParameters params = getDelegateProvider().getParameters(
						getAlgorithmName());
				if (params != null)
					parameters_ = params;
				else
					throw new IAIKPkcs11Exception(
							"No algorithm parameters implementation available from software delegate");

				try {
					parameters_.init(ivParameterSpec_);
				} catch (InvalidParameterSpecException e) {
					throw new IAIKPkcs11Exception(
							"Could not convert IV parameter spec to parameters: " + e);
				}
			}
		}

		return parameters_;
	}

	/**
	 * Initialize this cipher for a newly selected mode and padding scheme.
	 *
	 * @param opmode
	 *            specifies the operation, i.e. Cipher.ENCRYPT_MODE,
	 *            Cipher.DECRYPT_MODE,
	 * @param key
	 *            the key to use
	 * @param params
	 *            the additional parameters, i.e. iv
	 * @param sr
	 *            the source of randmoness
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 */
	protected void pkcs11Init(int opmode, java.security.Key key, AlgorithmParameters params, SecureRandom sr)
			throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		AlgorithmParameterSpec aps = null;

		try {
			if (params != null)
				aps = params.getParameterSpec(IvParameterSpec.class);

			pkcs11Init(opmode, key, aps, sr);

			// Assigned after the inner call, which resets parameters_ to null, so the caller's
			// object is what pkcs11GetParameters later returns.
			parameters_ = params;
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.toString());
		}
	}

	/**
	 * Initialize this cipher for a newly selected mode and padding scheme.
	 *
	 * @param opmode
	 *            specifies the operation, i.e. Cipher.ENCRYPT_MODE,
	 *            Cipher.DECRYPT_MODE,
	 * @param key
	 *            the key to use
	 * @param parameterSpecs
	 *            an AlgorithmParameterSpec containing the mode parameters, i.e.
	 *            IV
	 * @exception InvalidAlgorithmParameterException
	 *                if parameterSpecs is null, but is required according to
	 *                mode (e.g. IV required), or of if parameterSpecs parameter
	 *                is not an instance of AlgorithmParameterSpec (can be the
	 *                case if the requested mode does not need any parameters,
	 *                but they are provided anyway).
	 * @exception InvalidKeyException
	 *                if the key is not a PKCS#11 key (i.e. not an instance of
	 *                IAIKPKCS11SecretKey, or if the contained PkcsKey object if
	 *                not of the correct secret key type (AES, ...)
	 */
	protected void pkcs11Init(int opmode, java.security.Key key, AlgorithmParameterSpec parameterSpecs, SecureRandom sr)
			throws InvalidAlgorithmParameterException, InvalidKeyException
	{

		// WRAP_MODE and UNWRAP_MODE pass here, but only ENCRYPT_MODE gets a generated IV below. In
		// CBC the other modes need an IV from the caller.
		if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE)
				&& (opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE))
			throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
		if (!(key instanceof IAIKPKCS11SecretKey))
			throw new InvalidKeyException(
					"key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");

		IAIKPKCS11SecretKey pkcs11Key = (IAIKPKCS11SecretKey) key;
		Key keyObject = pkcs11Key.getKeyObject();

		checkKeyObject(keyObject);

		// ECB takes no IV. Any spec is rejected here, including one extracted from
		// AlgorithmParameters.
		if (mode_.equalsIgnoreCase("ecb")) {
			if (parameterSpecs != null)
				throw new InvalidAlgorithmParameterException(
						"AlgorithmParameterSpec not supported in ECB mode, but parameterSpecs is: "
								+ parameterSpecs);
		} // ECB mode
		else if (mode_.equalsIgnoreCase("cbc")) {
			// The IV length equals the block size, e.g. 16 bytes for AES and 8 for the CAST
			// ciphers. The bytes come from the delegate provider's SecureRandom.
			if (opmode == Cipher.ENCRYPT_MODE && parameterSpecs == null) {
				SecureRandom random = getDelegateProvider().getSecureRandom(null);

				// generate a random iv
				int blockSize = pkcs11GetBlockSize();
				if (blockSize >= 0) {
					byte[] iv = new byte[blockSize];
					random.nextBytes(iv);

					parameterSpecs = new IvParameterSpec(iv);
				} else {
					throw new InvalidAlgorithmParameterException(
							"No IV specified and unknown block size of cipher");
				}
			}

			// Other spec types are rejected, so the cast to IvParameterSpec below cannot fail in
			// CBC.
			if (parameterSpecs == null || !(parameterSpecs instanceof IvParameterSpec))
				throw new InvalidAlgorithmParameterException(
						"AlgorithmParameterSpec IvParameterSpec required in CBC mode, but parameterSpecs is: "
								+ parameterSpecs);
		}

		/*
		 * OK, we got the correct algorithm parameter specs, store them and
		 * initialize the engine.
		 */
		key_ = pkcs11Key;
		// Nothing is stored until the key and parameter checks pass, so a rejected key or spec
		// leaves the previous key and IV in place.
		keyObject_ = keyObject;
		operationMode_ = opmode;
		ivParameterSpec_ = (IvParameterSpec) parameterSpecs;
		// Forces getMechanism to rebuild and attach the new IV even when the mode and padding are
		// unchanged.
		ivParameterSpecChanged_ = true;
		parameters_ = null;

		mechanism_ = getMechanism();
		if (mechanism_ == null)
			throw new IAIKPkcs11Exception(
					"The currently selected combination of mode and padding is not supported: "
							+ mode_ + "/" + padding_);

		initialize();
	}

}
