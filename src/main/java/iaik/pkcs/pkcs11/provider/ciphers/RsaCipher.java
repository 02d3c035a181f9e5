package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This is an implementation of a RSA cipher.
 */
public class RsaCipher extends PKCS11Cipher {

  /**
   * The debugging output flag. Default is false.
   */
  private static final boolean DEBUG = false;

  /**
   * The name of this algorithm.
   */
  protected static final String CIPHER_NAME = "RSA";

  /**
   * The default mode for this cipher.
   */
  protected static final String DEFAULT_MODE = "ECB";

  /**
   * The default padding for this cipher.
   */
  protected static final String DEFAULT_PADDING = "PKCS1Padding";

  /**
   * The default PKCS#11 mechanism for this cipher.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.RSA_PKCS;

  /**
   * The constant used to indicate that the PKCS#11 operation is a sign/verify
   * operation.
   */
  protected static final int PKCS11_OPERATION_SIGN_VERIFY = 1;

  /**
   * The constant used to indicate that the PKCS#11 operation is a
   * encrypt/decrypt operation.
   */
  protected static final int PKCS11_OPERATION_ENCRYPT_DECRYPT = 2;

  /**
   * The PKCS#11 mechanisms for this cipher and the specified mode/padding.
   */
  protected Hashtable modePaddingMechanisms_;

  /**
   * The supported or known modes for this cipher.
   */
  protected static Vector supportedModes_;

  /**
   * The supported or known paddings for this cipher.
   */
  protected static Vector supportedPaddings_;

  /**
   * This field stores references to the supported or known mechanisms for this
   * cipher (includes the modes and paddings). It is shared by all cipher
   * objects.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * The operation state to be used by the PKCS#11 API under the hood.
   */
  protected int pkcs11Operation_;

  /**
   * This is used for storing the bytes input to engineUpdate.
   */
  protected ByteArrayOutputStream buffer_;

  /**
   * Creates a new RSA cipher with the default mode and padding.
   */
  public RsaCipher() {
    super();

    /**
     * The PKCS#11 mechanisms for this cipher and the specified mode/padding.
     */
    modePaddingMechanisms_ = getModePaddingMechanisms();

    // set default mode and padding scheme

    mode_ = getDefaultMode();
    padding_ = getDefaultPadding();

    // The initial capacity of 128 only presizes the buffer, which grows for longer inputs.
    buffer_ = new ByteArrayOutputStream(128);
  }

  /**
   * This method checks if the given Key <code>key</code> is a valid key for
   * this cipher algorithm.
   * 
   * @param keyObject
   *          The key object to check.
   * 
   * @exception InvalidKeyException
   *              If the given key is not valid for this cipher type.
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
	  if (keyObject == null) {
		  throw new NullPointerException("Argument \"keyObject\" must not be null.");
	  }
    // Both public and private RSA objects are accepted; which one is given decides in
    // initializePkcs11Operation whether encrypt/decrypt or sign/verify-recover is used.
    if (!(keyObject instanceof RSAPrivateKey)
        && !(keyObject instanceof RSAPublicKey)) {
      throw new InvalidKeyException(
          "PKCS#11 key object inside IAIKPKCS11Key must be of type RSA");
    }
  }

  /**
   * Get the key size for this cipher object initialized with this key.
   * 
   * @param key
   *          The key for determining the key size.
   * 
   * @return int size of the key in bits.
   * 
   * @exception InvalidKeyException
   *              If the given key is invalid.
   */
  protected int engineGetKeySize(java.security.Key key)
      throws InvalidKeyException {
    int keySize = 0;

    // Token keys are measured through pkcs11GetKeySize; software RSA keys use the modulus bit
    // length. A null key ends in the exception below with "null" in the message.
    if (key instanceof IAIKPKCS11Key) {
      keySize = pkcs11GetKeySize(key);
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      keySize = ((java.security.interfaces.RSAPrivateKey) key).getModulus()
          .bitLength();
    } else if (key instanceof java.security.interfaces.RSAPublicKey) {
      keySize = ((java.security.interfaces.RSAPublicKey) key).getModulus()
          .bitLength();
    } else {
      throw new UnsupportedOperationException(
          "Cannot determine size of software key. Key is not a RSA key. Key is of class: "
              + ((key != null) ? key.getClass().toString() : "null"));
    }

    return keySize;
  }

  /**
   * This method returns the name of the algorithm.
   * 
   * @return The name of the algorithm.
   */
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  /**
   * Get the default mechanism for RSA.
   * 
   * @return Mechanism the default mechanism for RSA encryption.
   */
  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  /**
   * Get the default mode for this cipher.
   * 
   * @return The default mode for this cipher.
   */
  protected String getDefaultMode() {
    return DEFAULT_MODE;
  }

  /**
   * Get the default padding for this cipher.
   * 
   * @return The default padding for this cipher.
   */
  protected String getDefaultPadding() {
    return DEFAULT_PADDING;
  }

  /**
   * Gets the mechanism for the currently selected mode and padding.
   * 
   * @return The mechanism for the given mode and padding, or null if the
   *         selected mode and padding are not supported.
   */
  protected Mechanism getMechanism() {

    // The mechanism is recomputed only after mode or padding changed; otherwise the cached
    // mechanism_ is returned. An unsupported combination yields null rather than an exception, and
    // pkcs11Init turns that null into an error.
    if (modeChanged_ || paddingChanged_) {

      try {
        mechanism_ = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
        mechanism_ = null;
      }

      modeChanged_ = false;
      paddingChanged_ = false;
    }

    return mechanism_;
  }

  /**
   * Gets the mechanism for the currently selected mode and padding.
   * 
   * @return The mechanism for the given mode and padding.
   * @exception NoSuchAlgorithmException
   *              If the mechanism for the selected mode and padding is not
   *              supported.
   */
  protected Mechanism getMechanismForModeAndPadding()
      throws NoSuchAlgorithmException {
    // check whether selected mode/padding combination is supported
    Mechanism newMechanism = null;
    StringBuffer transformationBuffer = new StringBuffer(16);
    transformationBuffer.append(mode_);
    transformationBuffer.append('/');
    transformationBuffer.append(padding_);
    // Lookup keys are lowercase "mode/padding", for example "ECB/OAEPWithSHA-1AndMGF1Padding"
    // becomes "ecb/oaepwithsha-1andmgf1padding", so every key in the table must be lowercase.
    String modeAndPadding = transformationBuffer.toString().toLowerCase();

    if (!modePaddingMechanisms_.containsKey(modeAndPadding)) {
      throw new NoSuchAlgorithmException(
          "Combination of mode and padding not supported: " + modeAndPadding);
    }

    Mechanism mechanism = (Mechanism) modePaddingMechanisms_
        .get(modeAndPadding);

    if (mechanism != null) {
      // clone the mechanism to protect it from change
      mechanism = (Mechanism) mechanism.clone();
      // The table entry is shared by every cipher object, so it is cloned before OAEP parameters
      // are attached; setting parameters on the shared instance would leak one object's hash
      // choice into all others.
      if (mechanism.equals(Mechanism.RSA_PKCS_OAEP)) {
        // check the padding string
        String checkPadding = padding_.toLowerCase();
        Mechanism hashMechanism;
        String oaepPrefix = "oaepwith";

        // Only the long form names a hash, for example "oaepwithsha-1andmgf1padding" leaves
        // "sha-1andmgf1padding" after the prefix, giving SHA_1. The short forms "oaep" and
        // "oaeppadding" do not start with "oaepwith" and fall to the SHA-1 default below.
        if (checkPadding.startsWith(oaepPrefix)) {
          // strip "OAEPWith" prefix
          String hashAndMgf = checkPadding.substring(oaepPrefix.length());
          // Matching is by prefix on the lowercased string, so "sha1" and "sha-1" spellings both
          // map to SHA_1. A new hash needs a branch here as well as entries in the mechanism table
          // and the padding list.
          if (hashAndMgf.startsWith("sha-1") || hashAndMgf.startsWith("sha1")) {
            hashMechanism = Mechanism.SHA_1;
          } else if (hashAndMgf.startsWith("md5")) {
            hashMechanism = Mechanism.MD5;
          } else if (hashAndMgf.startsWith("md2")) {
            hashMechanism = Mechanism.MD2;
          } else if (hashAndMgf.startsWith("ripemd128") || hashAndMgf.startsWith("ripemd-128")) {
            hashMechanism = Mechanism.RIPEMD128;
          } else if (hashAndMgf.startsWith("ripemd160") || hashAndMgf.startsWith("ripemd-160")) {
            hashMechanism = Mechanism.RIPEMD160;
          } else {
            // unknown hash
            throw new NoSuchAlgorithmException(
                    "Requested hash algorithm for padding not supported: " + modeAndPadding);
          }
          
          // validate mgf1
          if (!hashAndMgf.endsWith("andmgf1padding")) {
            // only MGF1 is supported
            throw new NoSuchAlgorithmException(
                    "Unknown message generation function (MGF) in requested padding: " + modeAndPadding);            
          }
        } else {
          // default digest SHA-1 used when native OAEP padding is specified
          hashMechanism = Mechanism.SHA_1;
        }
        // set the parameters for the mechanism
        mechanism.setParameters(new RSAPkcsOaepParameters(hashMechanism, PKCS11Constants.CKG_MGF1_SHA1, 1L, null));
      }
      newMechanism = mechanism;
    } else {
      throw new NoSuchAlgorithmException(
          "Combination of mode and padding not supported: " + modeAndPadding);
    }
    return newMechanism;
  }

  /**
   * Gets the mechanisms for the different valid mode/padding combinations. This
   * should be overridden by the specific cipher implementation.
   * 
   * @return a Hashtable containing mechansims for the valid mode/padding
   *         combinations.
   */
  protected Hashtable getModePaddingMechanisms() {
    // Built once on first use and stored in a static field, so all cipher objects share one table.
    // Paddings added here must also be added to isPaddingSupported, and the reverse.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable mechanisms = new Hashtable(15);

      mechanisms.put("ecb/nopadding", Mechanism.RSA_X_509);
      mechanisms.put("none/nopadding", Mechanism.RSA_X_509);

      mechanisms.put("ecb/pkcs1padding", Mechanism.RSA_PKCS);
      mechanisms.put("none/pkcs1padding", Mechanism.RSA_PKCS);

      mechanisms.put("ecb/oaeppadding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaeppadding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaep", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaep", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithmd5andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithmd5andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithmd2andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithmd2andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithsha1andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithsha1andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithsha-1andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithsha-1andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithripemd128andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithripemd128andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithripemd-128andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithripemd-128andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithripemd160andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithripemd160andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("ecb/oaepwithripemd-160andmgf1padding", Mechanism.RSA_PKCS_OAEP);
      mechanisms.put("none/oaepwithripemd-160andmgf1padding", Mechanism.RSA_PKCS_OAEP);

      mechanisms.put("ecb/iso9796padding", Mechanism.RSA_9796);
      mechanisms.put("none/iso9796padding", Mechanism.RSA_9796);
      mechanisms.put("ecb/iso9796", Mechanism.RSA_9796);
      mechanisms.put("none/iso9796", Mechanism.RSA_9796);

      mechanisms.put("ecb/rawx509", Mechanism.RSA_X_509);
      mechanisms.put("none/rawx509", Mechanism.RSA_X_509);

      cipherModePaddingMechansims_ = mechanisms;
    }

    return cipherModePaddingMechansims_;
  }

  /**
   * Get the mechanism information attributes (MechanismInfo) required for the
   * mechanisms used by this cipher. Each row of the returned array belongs to
   * the mechanism at the same index in <code>getUsedMechanisms()</code>.
   * 
   * @return The MechanismInfos for the used mechanisms.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {

      MechanismInfo encryptFlags = new MechanismInfo();
      encryptFlags.setEncrypt(true);
      MechanismInfo decryptFlags = new MechanismInfo();
      decryptFlags.setDecrypt(true);
      MechanismInfo signFlags = new MechanismInfo();
      signFlags.setSign(true);
      MechanismInfo verifyFlags = new MechanismInfo();
      // Verify-recover rather than verify is required, because decryption with a public key is
      // carried out as C_VerifyRecover.
      verifyFlags.setVerifyRecover(true);
      MechanismInfo wrapFlags = new MechanismInfo();
      wrapFlags.setWrap(true);
      MechanismInfo unwrapFlags = new MechanismInfo();
      unwrapFlags.setUnwrap(true);

      // combine the flags for the different mechanisms
      usedMechanismInfos_ = new MechanismInfo[][] {
          { encryptFlags, decryptFlags, signFlags, verifyFlags, wrapFlags,
              unwrapFlags },
          { encryptFlags, decryptFlags,   signFlags,  verifyFlags,  wrapFlags, unwrapFlags},
          { encryptFlags, decryptFlags, wrapFlags, unwrapFlags },
          { signFlags, verifyFlags } };
    }

    return usedMechanismInfos_;
  }

  /**
   * Get all mechanisms used by this cipher implementation.
   * 
   * @return The mechanisms used by this cipher implementation.
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // Index order is relied on by getUsedMechanismFeatures.
      usedMechanisms_ = new Mechanism[] { Mechanism.RSA_PKCS, Mechanism.RSA_X_509, Mechanism.RSA_PKCS_OAEP, Mechanism.RSA_9796 };
    }

    return usedMechanisms_;
  }

  /**
   * This method initializes the PKCS#11 API in order to be ready for the next
   * operation.
   * 
   * @throws InvalidAlgorithmParameterException
   *           If the session cannot be initialized with the parameters.
   * @throws InvalidKeyException
   *           If the token operation cannot be initialized with the key.
   */
  protected void initializePkcs11Operation()
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    initializeSession();

    try {
      Key keyObject = key_.getKeyObject();
      if (operationMode_ == Cipher.DECRYPT_MODE) {
        // In decrypt mode a public key cannot be used with C_DecryptInit, so the public-key
        // operation is run as verify-recover. The chosen pair is recorded in pkcs11Operation_ so
        // that pkcs11DoFinal calls the matching finishing function.
        if (keyObject instanceof PublicKey) {
          session_.verifyRecoverInit(mechanism_, keyObject);
          pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
        } else {
          session_.decryptInit(mechanism_, key_.getKeyObject());
          pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
        }
      } else if (operationMode_ == Cipher.ENCRYPT_MODE) {
        // In encrypt mode a private key is used through C_SignInit, so the raw private-key
        // operation is performed as a signature. For WRAP_MODE and UNWRAP_MODE neither branch runs
        // and no token operation is started here.
        if (keyObject instanceof PrivateKey) {
          session_.signInit(mechanism_, keyObject);
          pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
        } else {
          session_.encryptInit(mechanism_, keyObject);
          pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
        }
      }
    } catch (TokenException ex) {
      // Token failures during init are reported as InvalidKeyException; the callers below turn
      // this into an unchecked IAIKPkcs11Exception.
      throw new InvalidKeyException(
          "Error initializing the PKCS#11 RSA cipher: " + ex.toString());
    }

    updateUsed_ = false;
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Check whether the given mode is supported by this cipher.
   * 
   * @param modeName
   *          The name of the mode under question.
   * 
   * @return boolean indicating whether the given mode is supported by this
   *         cipher.
   */
  protected boolean isModeSupported(String modeName) {
    boolean result = false;

    if (modeName != null) {
      // Built lazily into a static list shared by all objects. Names are compared lowercased, and
      // a null name is reported as unsupported.
      if (supportedModes_ == null) {
        Vector modes = new Vector(1);

        modes.add("ecb");

        // other supported modes

        modes.add("none");

        supportedModes_ = modes;
      }

      result = supportedModes_.contains(modeName.toLowerCase());
    }

    return result;
  }

  /**
   * Check whether the given padding is supported by this cipher.
   * 
   * @param paddingName
   *          The padding name under question.
   * 
   * @return boolean indicating whether the given padding is supported by this
   *         cipher.
   */
  protected boolean isPaddingSupported(String paddingName) {
    boolean result = false;

    if (paddingName != null) {
      // This list decides only whether a padding name is accepted. Each entry needs matching
      // "ecb/" and "none/" keys in getModePaddingMechanisms, or pkcs11Init fails for that
      // combination.
      if (supportedPaddings_ == null) {
        Vector paddings = new Vector(15);

        paddings.add("nopadding");

        paddings.add("pkcs1padding");

        paddings.add("oaeppadding");
        paddings.add("oaep");
        paddings.add("oaepwithmd5andmgf1padding");
        paddings.add("oaepwithmd2andmgf1padding");
        paddings.add("oaepwithsha1andmgf1padding");
        paddings.add("oaepwithsha-1andmgf1padding");
        paddings.add("oaepwithripemd128andmgf1padding");
        paddings.add("oaepwithripemd-128andmgf1padding");
        paddings.add("oaepwithripemd160andmgf1padding");
        paddings.add("oaepwithripemd-160andmgf1padding");

        paddings.add("iso9796padding");
        paddings.add("iso9796");

        paddings.add("rawx509");

        supportedPaddings_ = paddings;
      }

      result = supportedPaddings_.contains(paddingName.toLowerCase());
    }

    return result;
  }

  /**
   * This method takes the bytes in <code>data</code> together with all bytes
   * buffered by previous updates, encrypts or decrypts them depending on the
   * chosen mode and the used key (<code>operationMode_</code> and
   * <code>key_</code>).
   * 
   * @param data
   *          This is the input byte array for this operation. May be null.
   * @param dataOffs
   *          This is the offset in <code>data</code> where the input data
   *          starts.
   * @param dataLen
   *          This is the number of bytes in <code>data</code> which should be
   *          used for this operation.
   * 
   * @return Returns the result of the operation.
   * 
   * @exception BadPaddingException
   *              If in DECRYPT_MODE and the data is not padded properly.
   * @exception IllegalBlockSizeException
   *              If this cipher is a block cipher, no padding has been
   *              requested (only in encryption mode), and the total input
   *              length of the data processed by this cipher is not a multiple
   *              of block size.
   * @exception NullPointerException
   *              If <code>dataOffs + dataLen</code> exceeds the length of
   *              <code>data</code>.
   * @exception IllegalStateException
   *              If this cipher has not been initialized properly.
   */
  protected byte[] pkcs11DoFinal(byte[] data, int dataOffs, int dataLen)
      throws BadPaddingException, IllegalBlockSizeException {

    if (!initialized_ || key_ == null) {
      throw new IllegalStateException("Cipher not initialized.");
    } else if (data != null && dataOffs + dataLen > data.length) {
      // Reported as NullPointerException, as the method documentation states. A null data array is
      // allowed and means only the buffered bytes are processed.
      throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    }

    // init pkcs11 if needed
    if (!pkcs11OperationInitialized_) {
      // reinitialize the pkcs11 operation
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                + ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                + ex.toString());
      }
    }

    byte[] result;

    if (data != null) {
      buffer_.write(data, dataOffs, dataLen);
    }

    // RSA is a single-part operation on the token, so every byte from earlier updates plus this
    // call's data is sent in one call. The buffer is cleared before the token call, so the next
    // operation starts empty even if this one fails.
    data = buffer_.toByteArray();
    buffer_.reset();

    try {
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
          result = session_.sign(data);
        } else {
          result = session_.encrypt(data);
        }
      } else if (operationMode_ == Cipher.DECRYPT_MODE) {
        if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
          result = session_.verifyRecover(data);
        } else {
          result = session_.decrypt(data);
        }
      } else {
        throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
      }

      // Cleared only on success; the next update or doFinal then starts a fresh token operation
      // through initializePkcs11Operation.
      pkcs11OperationInitialized_ = false;
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error finishing cipher operation: " + ex);
    } finally {
      // Runs on success and on TokenException alike, so the token operation is always finalized
      // once the data has been handed over.
      finalizePkcs11Operation(); // finalize cipher on token
    }

    return result;
  }

  /**
   * Gets the block size of this cipher algorithm, which is the size of the
   * modulus in bytes.
   * 
   * @return int block size.
   */
  protected int pkcs11GetBlockSize() {
    // A block is one modulus; for example a 2048-bit key gives 256. Like pkcs11GetOutputSize, this
    // throws if the cipher is not initialized.
    return pkcs11GetOutputSize(1);
  }

  /**
   * This method determines the key size of the given PKCS#11 or software RSA
   * key.
   * 
   * @param key
   *          The key to examine.
   * 
   * @return The resulting key size in bits for the given key.
   * 
   * @exception InvalidKeyException
   *              If the given key is not a supported RSA key.
   */
  protected int pkcs11GetKeySize(java.security.Key key)
      throws InvalidKeyException {
	  if (key == null) {
		  throw new NullPointerException("Argument \"key\" must not be null.");
	  }
	  int keySize = -1;

	  if (key instanceof IAIKPKCS11PrivateKey) {
		  IAIKPKCS11PrivateKey pkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
		  RSAPrivateKey keyObject = (RSAPrivateKey) pkcs11PrivateKey.getKeyObject();
		  // For a token private key the size is the modulus byte count times 8, so it is always a
		  // multiple of 8; for example 256 bytes gives 2048. A token public key instead reports
		  // its modulus-bits attribute.
		  keySize = keyObject.getModulus().getByteArrayValue().length << 3;
	  }
	  else if (key instanceof IAIKPKCS11PublicKey) {
		  IAIKPKCS11PublicKey pkcs11PublicKey = (IAIKPKCS11PublicKey) key;
		  RSAPublicKey keyObject = (RSAPublicKey) pkcs11PublicKey.getKeyObject();
		  keySize = keyObject.getModulusBits().getLongValue().intValue();
	  } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
		  java.security.interfaces.RSAPrivateKey keyPrivate = (java.security.interfaces.RSAPrivateKey) key;
		  keySize = keyPrivate.getModulus().bitLength();
	  }
	  else if (key instanceof java.security.interfaces.RSAPublicKey) {
		  java.security.interfaces.RSAPublicKey keyPublic = (java.security.interfaces.RSAPublicKey) key;
		  keySize = keyPublic.getModulus().bitLength();
	  }
	  else{
		  throw new InvalidKeyException(
				  "The provided key must be an IAIKPKCS11PrivateKey or an IAIKPKCS11PublicKey but it is : "+key.toString());
	  }

	  return keySize;
  }

  /**
   * Gets the output length by the current Cipher algorithm, mode and padding if
   * the given length input bytes are supplied.
   * 
   * @param length
   *          The number of input bytes given to the engineUpdate() or
   *          engineDoFinal() methods.
   * 
   * @return int indicating the required size of an output buffer.
   */
  protected int pkcs11GetOutputSize(int length) {

    int outputSize = -1;

    if (!initialized_) {
      throw new IAIKPkcs11Exception("Cipher object not initialized.");
    } else {
      try {
        // modulus size in bytes
        outputSize = ((pkcs11GetKeySize(key_)) + 0x07) >> 3;
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception(ex.toString());
      }
    }

    return outputSize;
  }

  /**
   * This method initializes the current cipher engine with the given
   * operation mode and PKCS#11 key.
   * 
   * @param operationMode
   *          This is the current mode. May be one of ENCRYPT_MODE (1),
   *          DECRYPT_MODE (2), WRAP_MODE (3) or UNWRAP_MODE (4).
   * @param key
   *          This is the key which should be used for this cipher operation.
   * @param keySpec
   *          This is the algorithm parameter object. Must be null.
   * @param random
   *          This is the source of randomness for this cipher object.
   * 
   * @exception InvalidKeyException
   *              If the given key cannot be used for this algorithm.
   * @exception InvalidAlgorithmParameterException
   *              If algorithm parameters are given.
   */
  protected void pkcs11Init(int operationMode, java.security.Key key,
      AlgorithmParameterSpec keySpec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    currentKeyIsSoftwareKey_ = false;

    switch (operationMode) {
    case Cipher.ENCRYPT_MODE:
    case Cipher.DECRYPT_MODE:
    case Cipher.WRAP_MODE:
    case Cipher.UNWRAP_MODE:
      break;
    default:
      throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);
    }

    operationMode_ = operationMode;

    // OAEP parameters come only from the padding name; a parameter spec is always rejected.
    // operationMode_ is already set at this point.
    if (keySpec != null) {
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameterSpec not supported: " + keySpec);
    }

    // Keys that are not IAIKPKCS11Key fail this cast with ClassCastException before the RSA check.
    key_ = (IAIKPKCS11Key) key;

    keyObject_ = key_.getKeyObject();
    checkKeyObject(keyObject_);

    // determine the mechanism for the current mode and padding
    mechanism_ = getMechanism();
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception(
          "The currently selected combination of mode and padding is not supported: "
              + mode_ + "/" + padding_);
    }

    initialize();
  }

  /**
   * This method takes the bytes in <code>data</code> and stores them. The
   * real token operation happens in the <code>pkcs11DoFinal()</code> method.
   * 
   * @param data
   *          The data for this operation.
   * @param dataOffs
   *          The offset in <code>data</code> where the data starts.
   * @param dataLen
   *          The number of bytes in <code>data</code> which should be used
   *          for this operation.
   * 
   * @return null
   * 
   * 
   * @exception IllegalStateException
   *              If this cipher has not been initialized correctly.
   */
  protected byte[] pkcs11Update(byte[] data, int dataOffs, int dataLen) {
	  // Unlike pkcs11DoFinal, a null data array is rejected here.
	  if (!initialized_ || key_ == null) {
		  throw new IllegalStateException("Cipher not initialized.");
	  } else if (data == null) {
		  throw new NullPointerException("Argument \"data\" must not be null.");
	  } else if (dataOffs + dataLen > data.length) {
		  throw new NullPointerException("Arguments must satisfy ((offset + length) <= data.length).");
	  }

	  // init pkcs11 if needed
	  if (!pkcs11OperationInitialized_) {
		  // reinitialize the pkcs11 operation
		  try {
			  initializePkcs11Operation();
		  } catch (InvalidKeyException ex) {
			  finalizePkcs11Operation();
			  throw new IAIKPkcs11Exception(
					  "Could not reinitialize PKCS#11 cipher for next cipher operation: "
					  + ex.toString());
		  } catch (InvalidAlgorithmParameterException ex) {
			  finalizePkcs11Operation();
			  throw new IAIKPkcs11Exception(
					  "Could not reinitialize PKCS#11 cipher for next cipher operation: "
					  + ex.toString());
		  }
	  }

	  // Data is only buffered; nothing is sent to the token until pkcs11DoFinal, so this always
	  // returns null.
	  buffer_.write(data, dataOffs, dataLen);

	  return null;
  }
}
