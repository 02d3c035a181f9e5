package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.Object.ObjectClass;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Implementation of a PKCS#11 cipher operation. The JCE API defines, that each
 * different kind of cipher algorithm, mode and padding should be provided by
 * separate Cipher classes. So that we do not have to write the same code for
 * each of these classes, we use a base class for all of them. Speciality's of
 * each algorithm are handled by abstract methods, that must be implemented by
 * the subclasses.
 */

public abstract class PKCS11Cipher extends CipherSpi
  implements PKCS11EngineClass
{

  /**
   * For debugging purposes.
   */
  private final static boolean DEBUG = false;

  /**
   * One byte of dummy data.
   */
  protected final static byte[] DUMMY_DATA = new byte[1];

  /**
   * The session object, that will be used with this cipher.
   */
  protected Session session_;

  /**
   * The token manager of the currently used token.
   */
  protected TokenManager tokenManager_;

  /**
   * The key, that is currently used with this cipher.
   */
  protected IAIKPKCS11Key key_;

  /**
   * The key object that will be used with this cipher.
   */
  protected Key keyObject_;

  /**
   * The current operation mode. At the moment this can be
   * <code>Cipher.ENCRYPT_MODE</code>, <code>Cipher.DECRYPT_MODE</code>,
   * <code>Cipher.WRAP_MODE</code> or <code>Cipher.UNWRAP_MODE</code>.
   */
  protected int operationMode_;

  /**
   * The current mechanism, including parameters. (The parameters may change
   * during the session, but the mechnaism oject remain the same.)
   */
  protected Mechanism mechanism_ = getDefaultMechanism();

  /**
   * Flag indicating, that this object is initialized.
   */
  protected boolean initialized_;

  /**
   * Flag indicating, that the PKCS#11 cipher operation is initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Flag indicating, that update has been used after initialization or the last
   * finalization.
   */
  protected boolean updateUsed_;

  /**
   * The result of a final operation that did not fit into the given buffer.
   * The repeated call gives it out, any other call drops it.
   */
  protected byte[] pendingFinalData_;

  /**
   * Indicates, if the current key is a software key, i.e. not a key of this
   * provider.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * delegate cipher used for non PKCS#11 keys. It will be lazily initialized.
   */
  protected Cipher softwareDelegate_;

  /**
   * Mode of this cipher.
   */
  protected String mode_;

  /**
   * Padding to use with this cipher.
   */
  protected String padding_;

  /**
   * Parameters of this cipher.
   */
  protected AlgorithmParameters parameters_;

  /**
   * Flag indicating, that the mode has been set by the user.
   */
  protected boolean modeChanged_;

  /**
   * Flag indicating, that the padding has been set by the user.
   */
  protected boolean paddingChanged_;

  /**
   * Mechanisms currently in use. Set by
   * <code>getUsedMechanisms ()</code>.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * Mechanism infos currently in use. Set by
   * <code>getUsedMechanismFeatures ()</code>.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Protected standard constructor.
   */
  protected PKCS11Cipher ()
  {
  }

  /**
   * This method either calls <code>pkcs11DoFinal()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected byte[] engineDoFinal (byte[] data, int offset, int length)
    throws BadPaddingException, IllegalBlockSizeException
  {
    if (currentKeyIsSoftwareKey_) {
      // The delegation switch is read on every call, so turning it off after init stops further
      // use of a cipher initialized with a software key.
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      byte[] dec;
      // A null input finalizes the delegate without further data.
      if (data != null) {
        dec = softwareDelegate_.doFinal(data, offset, length);
      } else {
        dec = softwareDelegate_.doFinal();
      }

      return dec;
    } else {
      // Any result kept from a short output buffer is dropped, because this call produces a new
      // one.
      pendingFinalData_ = null;
      return pkcs11DoFinal (data, offset, length);
    }
  }

  /**
   * This method either calls <code>pkcs11DoFinal()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected int engineDoFinal (byte[] data, int offset, int length, byte[] dest,
                               int destOffset)
    throws BadPaddingException, IllegalBlockSizeException, ShortBufferException
  {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      return softwareDelegate_.doFinal(data, offset, length, dest, destOffset);
    } else {
      // Unlike the three-argument overload, this one leaves pendingFinalData_ in place, because a
      // retry after a ShortBufferException must reach the kept result.
      return pkcs11DoFinal (data, offset, length, dest, destOffset);
    }
  }

  /**
   * This method either calls <code>pkcs11GetBlockSize()</code> or if the
   * current key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected int engineGetBlockSize()
  {
    int blockSize;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");

      }

      blockSize = softwareDelegate_.getBlockSize();
    } else {
      blockSize = pkcs11GetBlockSize();
    }

    return blockSize;
  }

  /**
   * This method either calls <code>pkcs11GetIV()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected byte[] engineGetIV ()
  {
    byte[] retIV;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      retIV = softwareDelegate_.getIV();
    } else {
      retIV = pkcs11GetIV();
    }

    return retIV;
  }

  /**
   * Returns the size (in bits) of the given PKCS#11 key object. The default
   * implementation returns -1. May be overridden by subclasses, that can
   * determine the key size.
   *
   * @param key
   *            The object to get the bit length from. The object must be a
   *            PKCS#11 token object.
   * @return The size (bitlength) of the given key object or -1.
   * @throws InvalidKeyException
   *             if the size of the given key object cannot be determined.
   */
  protected int pkcs11GetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    // The default -1 means the size is unknown.
    return -1;
  }


  /**
   * This method either delegates to the according software implementation or
   * to <code>pkcs11GetKeySize()</code>.
   *
   *  @inheritDoc
   */
  protected int engineGetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    int keySize;

    // The size is decided by the type of the given key, not by the key this cipher was initialized
    // with.
    if (key instanceof IAIKPKCS11Key) {
      // is a PKCS#11 key
      keySize = pkcs11GetKeySize (key);
    } else if (key instanceof SecretKey) {
      byte[] encoding = key.getEncoded();
      if (encoding == null) {
        throw new InvalidKeyException(
            "Cannot determine size of software secret key. Key encoding is null.");
      }
      // Bytes to bits: a 16-byte encoding gives 16 << 3 = 128.
      keySize = encoding.length << 3;
    } else {
      throw new InvalidKeyException("Cannot determine size of software key.");
    }

    return keySize;
  }

  /**
   * This method either calls <code>pkcs11GetOutputSize</code> or if the
   * current key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected int engineGetOutputSize (int inputLength)
  {
    int retSize;


    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      retSize = softwareDelegate_.getOutputSize(inputLength);
    } else {
      retSize = pkcs11GetOutputSize (inputLength);
    }

    return retSize;
  }

  /**
   * This method either calls <code>pkcs11GetParameters()</code> or if the
   * current key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected AlgorithmParameters engineGetParameters ()
  {
    AlgorithmParameters params;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      params = softwareDelegate_.getParameters();
    } else {
      params = pkcs11GetParameters();
    }

    return params;
  }

  /**
   * This method either calls <code>pkcs11Init()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected void engineInit (int mode, java.security.Key key,
                             AlgorithmParameters params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
      // give the key handler a chance to handle the key somehow
      key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(
        getAlgorithmName(), mode, key);

      // The key handler may replace the key, so the choice between token and software is made on
      // the key it returns.
      if (key instanceof IAIKPKCS11Key) {

        this.pkcs11Init (mode, key, params, random);

        // Set only after pkcs11Init returns, so a rejected key leaves the earlier routing in
        // place.
        currentKeyIsSoftwareKey_ = false;
      } else {

        if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
          throw new InvalidKeyException("The current key is not a key of " +
             "this provider, but software delegation is disabled.");
        }

        // Created once and then reused. Its algorithm name is fixed from mode and padding at
        // creation, so a later setMode or setPadding does not change an existing delegate.
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }

        softwareDelegate_.init(mode, key, params, random);

        currentKeyIsSoftwareKey_ = true;
      }
  }

  /**
   * This method either calls <code>pkcs11Init()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected void engineInit (int mode, java.security.Key key, SecureRandom random)
    throws InvalidKeyException
  {
      // give the key handler a chance to handle the key somehow
      key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(
        getAlgorithmName(), mode, key);

      if (key instanceof IAIKPKCS11Key) {

        this.pkcs11Init (mode, key, random);

        currentKeyIsSoftwareKey_ = false;
      } else {

        if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
          throw new InvalidKeyException("The current key is not a key of " +
             "this provider, but software delegation is disabled.");
        }

        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }

        softwareDelegate_.init(mode, key, random);

        currentKeyIsSoftwareKey_ = true;
      }
  }

  /**
   * This method either calls <code>pkcs11Init()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected void engineInit (int mode, java.security.Key key,
                             AlgorithmParameterSpec params, SecureRandom random)
     throws InvalidAlgorithmParameterException, InvalidKeyException
  {
      // give the key handler a chance to handle the key somehow
      key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(
          getAlgorithmName(), mode, key);

      if (key instanceof IAIKPKCS11Key) {

        this.pkcs11Init (mode, key, params, random);

        currentKeyIsSoftwareKey_ = false;
      } else {

        if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
          throw new InvalidKeyException("The current key is not a key of " +
              "this provider, but software delegation is disabled.");
        }

        // Set before the delegate init, so if that init throws, later calls already go to the
        // software delegate. In the other init overloads the flag is set only after a successful
        // init.
        currentKeyIsSoftwareKey_ = true;

        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }

        softwareDelegate_.init(mode, key, params, random);
      }
  }

  /**
   * Sets the mode of this cipher, if it is supported.
   *
   * @param mode
   *            The name of the requested mode.
   */
  protected void engineSetMode (String mode)
    throws NoSuchAlgorithmException
  {
    if (this.isModeSupported (mode)) {
      mode_ = mode;
      modeChanged_ = true;
    }
    else {
      throw new NoSuchAlgorithmException ("Mode not supported: " + mode);
    }
  }

  /**
   * Sets the padding of this cipher, if it is supported together with the
   * current mode.
   *
   * @param padding
   *            The name of the requested padding method.
   */
  protected void engineSetPadding (String padding)
     throws NoSuchPaddingException
  {
    if (this.isPaddingSupported (padding)) {
      padding_ = padding;
      paddingChanged_ = true;

      // padding_ is already set when getMechanism runs, so the mechanism reflects the new padding.
      // If the combination is rejected, padding_ and paddingChanged_ keep the rejected value.
      if (this.getMechanism () == null) {
        throw new NoSuchPaddingException ("Padding not supported with this" +
          " mode: " + mode_ + "/" + padding);
      }
    }
    else {
      throw new NoSuchPaddingException ("Padding not supported: " + padding);
    }
  }

  /**
   * This method either delegates to the according software implementation or
   * to <code>pkcs11Unwrap()</code>.
   *
   *  @inheritDoc
   */
  protected java.security.Key engineUnwrap (byte[] wrappedKey,
                                       String algorithm, int wrappedKeyType)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    java.security.Key key;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      key = softwareDelegate_.unwrap(wrappedKey, algorithm,
          wrappedKeyType);
    } else {
      key = this.pkcs11Unwrap (wrappedKey, algorithm, wrappedKeyType);
    }

    return key;
  }

  /**
   * This method either calls <code>pkcs11Update()</code> or if the current
   * key is a software, i.e. JCA/JCE key (depending on the option in
   * IAIKPkcs11) delegates to the implementation of the called delegate
   * provider.
   *
   *  @inheritDoc
   */
  protected byte[] engineUpdate (byte[] data, int offset, int length)
  {
    byte[] updateResult;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      updateResult = softwareDelegate_.update(data, offset, length);
    } else {
      // Any update drops a result kept from a short output buffer.
      pendingFinalData_ = null;
      updateResult = pkcs11Update (data, offset, length);
    }

    return updateResult;
  }

  protected int engineUpdate (byte[] data, int offset, int length, byte[] dest, int destOffset)
    throws ShortBufferException
  {
    int ret;

    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      ret = softwareDelegate_.update(data, offset, length, dest, destOffset);
    } else {
      // Same rule as the array-returning update: a kept final result is dropped.
      pendingFinalData_ = null;
      ret = pkcs11Update( data, offset, length, dest, destOffset);
    }

    return ret;
  }


  /**
   * This method either delegates to the according software implementation or
   * to <code>pkcs11Wrap()</code>.
   *
   *  @inheritDoc
   */
  protected byte[] engineWrap (java.security.Key key)
    throws InvalidKeyException, IllegalBlockSizeException
  {
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of " +
            "this provider, but software delegation is disabled.");
      }

      return softwareDelegate_.wrap(key);
    } else {
      return this.pkcs11Wrap (key);
    }
  }

  /**
   * To automatically finalize the PKCS#11 cipher operation at the end of this
   * objects lifetime.
   *
   * @throws Throwable if the super classes finalize() throws one.
   */
  protected void finalize ()
    throws Throwable
  {
     // Releases the session when the cipher is garbage collected without a final operation.
     if (session_ != null) {
      finalizePkcs11Operation ();
    }

    super.finalize ();
  }

  /**
   * Ends the use of the current session. If a PKCS#11 cipher operation is
   * still open, the session is closed; otherwise it is disposed.
   */
  protected void finalizePkcs11Operation ()
  {
    // A session that still carries an active token operation is closed. PKCS#11 allows only one
    // active encryption or decryption operation per session, and closing the session ends it.
    // Otherwise the session is disposed.
    if (pkcs11OperationInitialized_) {
      pkcs11OperationInitialized_ = false;

      tokenManager_.closeSession (session_);
      session_ = null;
    }
    else {
            pkcs11OperationInitialized_ = false;
      // Called both after a completed operation and on re-init when no operation was started.
      tokenManager_.disposeSession (session_);
      session_ = null;
    }
  }

  /**
   * Checks the given key object, if it can be used with this cipher. If not
   * this method throws an <code>InvalidKeyException</code>.
   *
   * @param keyObject
   *            The PKCS#11 key object to be checked.
   * @throws InvalidKeyException
   *             If the given key object cannot be used with this cipher.
   */
  protected abstract void checkKeyObject (Key keyObject)
    throws InvalidKeyException;

  /**
   * Gets the algorithm name of this cipher.
   *
   * @return The algorithm name.
   */
  protected abstract String getAlgorithmName ();

  /**
   * Returns the default mechanism for this cipher.
   *
   * @return The default mechanism used by this cipher.
   */
  protected abstract Mechanism getDefaultMechanism ();

  /**
   * get the delegate provider, if possible
   */
  DelegateProvider getDelegateProvider() {
    // use the delegate provider of the current token, if known
    if (tokenManager_ != null) {
      // The delegate provider of the current token is preferred. The global one is used only while
      // no token key has set the token manager.
      return tokenManager_.getProvider().getDelegateProvider();
    }

    // fall back to default delegate provider
    return IAIKPkcs11.getGlobalDelegateProvider();
  }

  /**
   * Gets the full algorithm name generated from this ciphers algorithm,
   * mode and padding.
   *
   * @return The full algorithm name.
   * <ul>
   *   <li>Code: <code> return mode_ != null && padding_ != null ?
   *       algorithm + "/" + mode_ + "/" + padding_ : algorithm;
   * </code></li>
   * </ul>
   */
  protected String getFullAlgorithmName () {

    String algorithm = getAlgorithmName();

   // Unless both mode and padding are set, only the algorithm name is used, e.g. "AES". With both
   // set it becomes "AES/CBC/PKCS5Padding".
   if (mode_ == null || padding_ == null) {
     return algorithm;
   }

   // The capacity covers the three names plus the two slashes.
   StringBuffer buf = new StringBuffer(algorithm.length() + mode_.length()
       + padding_.length() + 2);

   buf.append(algorithm);
   buf.append('/');
   buf.append(mode_);
   buf.append('/');
   buf.append(padding_);

   return buf.toString();
  }

  /**
   * Returns the PKCS#11 mechanism, that represents the mode and padding of this
   * cipher correctly.
   *
   * @return The mechanism this cipher should use. May return
   *         <code>null</code>, if the combination of mode and padding is not
   *         allowed.
   */
  protected abstract Mechanism getMechanism ();

  /**
   * Specifies the features to be supported by the mechanisms used. The default
   * implementation requires encryption, decryption, wrapping and unwrapping
   * for the mechanism. If subclasses use more mechanisms or more features for
   * these mechanisms they need to overwrite this method and test for these
   * mechanism features. These arrays will not be changed by PKCS#11 Provider.
   *
   * @return The features required for the mechanisms used by the cipher
   *         operation. The outer dimension specifies the mechanism and the
   *         inner dimension the features to be supported by this mechanism.
   *         Must only be read.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures ()
  {
    // The array is built on the first call and cached afterwards.
    if (usedMechanismInfos_ == null) {

      MechanismInfo encrypt = new MechanismInfo();
      encrypt.setEncrypt(true);
      MechanismInfo decrypt = new MechanismInfo();
      decrypt.setDecrypt(true);
      MechanismInfo wrap = new MechanismInfo();
      wrap.setWrap(true);
      MechanismInfo unwrap = new MechanismInfo();
      unwrap.setUnwrap(true);

      // One inner array for the single mechanism of getUsedMechanisms; the outer index must match
      // that array. The mechanism must support encrypt, decrypt, wrap and unwrap.
      usedMechanismInfos_ =
          new MechanismInfo[][] { { encrypt, decrypt, wrap, unwrap }};
    }
    return usedMechanismInfos_;
  }

  /**
   * Gets the PKCS#11 mechanism used by this cipher. This is needed by
   * isSupportedBy() to check, if this mechanism is supported by a certain
   * token. Subclasses may need to override this method, if additional
   * mechanisms were added by <code>getMechanism()</code>. The cipher
   * mechanism will not be changed by the PKCS#11 Provider.
   *
   * @return The PKCS#11 mechanisms used by this cipher. The array returned
   *         should contain at least the mechanism as returned by
   *         <code>getMechanism()</code>. May contain more mechanisms,
   *         if more mechanisms need to be supported by the token. Additional
   *         mechanisms should only be present without parameters, because only
   *         the mechanism type will be used. Must only be read.
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    if (usedMechanisms_ == null) {
      // The clone keeps setParameters(null) off the object getMechanism returned, and only the
      // mechanism type is needed for the support check. The array is cached, so later changes of
      // mode or padding are not reflected.
      Mechanism mech = (Mechanism) getMechanism().clone();
      mech.setParameters(null);
      usedMechanisms_ = new Mechanism[] { mech };
    }

    return usedMechanisms_;
  }

  /**
   * Initializes this cipher.
   *
   * @throws InvalidKeyException
   *             If the initialization of the PKCS#11 cipher fails.
   * @throws InvalidAlgorithmParameterException
   *             If the parameters for this cipher are wrong.
   */
  protected void initialize ()
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Any earlier session and its operation are ended first, so a re-init drops work in progress.
    if (session_ != null) {
      finalizePkcs11Operation ();
    }
    initializePkcs11Operation ();
    // A result kept from a short output buffer belongs to the previous operation and is dropped.
    pendingFinalData_ = null;

    initialized_ = true;
  }

  /**
   * Initializes the PKCS#11 operation. This must be done, before the
   * operation is used other than for initialization and finalization.
   *
   * @throws InvalidKeyException
   *             If the initialization fails.
   * @throws InvalidAlgorithmParameterException
   *             If parameters to be used for this cipher operation are wrong.
   */
  protected void initializePkcs11Operation ()
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    initializeSession ();

    try {
      // Only encrypt and decrypt start a token operation. Wrap and unwrap are single token calls
      // made later on the same session.
      if (operationMode_ == Cipher.DECRYPT_MODE) {
        session_.decryptInit (mechanism_, key_.getKeyObject());
      } else if (operationMode_ == Cipher.ENCRYPT_MODE) {
        session_.encryptInit (mechanism_, key_.getKeyObject());
      }
    }
    catch (TokenException ex) {
      throw new InvalidKeyException ("Error initializing the PKCS#11 cipher: " +
                                     ex.toString ());
    }

    updateUsed_ = false;
    // Set in all four modes, even though wrap and unwrap start no token operation here.
    // finalizePkcs11Operation therefore closes the session unless a caller clears this flag first.
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Initializes the session that will be used with the following cipher
   * operation. The token manager of the current token will be got. The session
   * of this class will be set to a valid session, suitable for this cipher
   * object. The session will be initialized for the following cipher operation,
   * but no operation will be started at backend level.
   */
  protected void initializeSession ()
  {
    try {
      // The token manager is taken from the key on every call, so a key of another token switches
      // this cipher to that token.
      tokenManager_ = key_.getTokenManager ();
      if (session_ == null) {
        session_ = tokenManager_.getSession (false);
      }

      // Called on every initialization, also for a reused session.
      tokenManager_.makeAuthorizedSession(session_, null);

    } catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * initialize the software (JCA/JCE) delegate, using the delegate provider
   * of the current token or the global delegate provider.
   */
  protected void initializeSoftwareDelegate() {
    // initialize the software delegate provider
    DelegateProvider delegate = getDelegateProvider();

    String fullAlgorithmName = getFullAlgorithmName();
    // The full name includes mode and padding, so the delegate engine matches them.
    softwareDelegate_ = delegate.getCipher(fullAlgorithmName);
    // No engine for that name is an error here, not a silent fallback.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate cipher engine for "
                              + fullAlgorithmName);
    }
  }

  /**
   * Checks, if the given mode is supported by this cipher.
   *
   * @param mode
   *            The name of the mode to be checked.
   * @return <code>true</code>, if the given mode is supported.
   */
  protected abstract boolean isModeSupported (String mode);

  /**
   * Checks, if the given padding method ist supported by this cipher.
   *
   * @param padding
   *            The name of the padding method to be checked.
   * @return <code>true</CODE> if the given padding method is supported.
   */
  protected abstract boolean isPaddingSupported (String padding);

  /**
   * Checks, if this PKCS#11 cipher can be supported by the given token. This
   * method checks, if the PKCS#11 mechanisms used by this cipher support the
   * required features on the token.
   *
   * @param tokenManager
   *            The token manager of the token being accessed.
   * @return <code>true</code>, if PKCS#11 cipher of this object instance can
   *         be used with the given token. <code>false</code>, if not.
   */
  public boolean isSupportedBy (TokenManager tokenManager)
  {
    boolean isSupported = false;
    try {
      isSupported = tokenManager.isMechanismFeatureSupported(
          getUsedMechanisms(), getUsedMechanismFeatures());
    }
    catch (TokenException e) {
      // Any token error while querying counts as not supported.
      isSupported = false;
    }

    return isSupported;
  }

  /**
   * This method does the final encryption or decryption. It does a final
   * update with the given input and then finalizes the operation.
   *
   * @param inputData
   *            The input data. Can be null, if this should only finalize the
   *            operation;
   * @param offset
   *            The start offset, from where to read the data.
   * @param length
   *            The number of bytes to be read.
   * @return The cipher operation result.
   * @exception BadPaddingException
   *                If the padding bytes do not match the used padding method.
   * @exception IllegalArgumentException
   *                If parameters are out of range.
   * @exception IllegalBlockSizeException
   *                If the data input is not a multiple of the block length.
   */
  protected byte[] pkcs11DoFinal (byte[] inputData, int offset, int length)
    throws BadPaddingException, IllegalBlockSizeException
  {
    if (!initialized_ || key_ == null) {
      throw new IllegalStateException ("Cipher not initialized.");
    }

    // Only checked when input is given; null input means finalize only.
    if (inputData != null && offset + length > inputData.length) {
      throw new IllegalArgumentException ("Arguments must satisfy " +
                                          "((inputOffset + inputLength) <= input.length).");
    }

    // doFinal ends the token operation, so the next use starts a new one with the same mechanism
    // and key. This lets the cipher be reused after doFinal without a new init.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation ();
      }
      catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
    }

    byte[] returnData;
    // Single-part encrypt or decrypt is used only when nothing went through update since the
    // operation started. Otherwise the token holds a multi-part operation that must be ended with
    // the final call.
    if (!updateUsed_ && inputData != null) {
      byte[] encData = null;

      // The caller's array is passed as is when it is used whole. Otherwise the range is copied,
      // because the token call takes a whole array.
      if (offset == 0 && length == inputData.length) {
        encData = inputData;
      }
      else {
        encData = new byte[length];
        System.arraycopy (inputData, offset, encData, 0, length);
      }

      try {
        if (operationMode_ == Cipher.ENCRYPT_MODE) {
          returnData = session_.encrypt (encData);
        }
        else if (operationMode_ == Cipher.DECRYPT_MODE) {
          returnData = session_.decrypt (encData);
        }
        else {
          throw new UnsupportedOperationException ("Method only supported " +
                                                   "in state encrypt or decrypt.");
        }

        // Cleared before the finally block so that finalizePkcs11Operation disposes the session.
        // If the token call throws, the flag stays true and the session is closed instead, which
        // ends the failed operation with it.
        pkcs11OperationInitialized_ = false;
      }
      catch (TokenException ex) {
        throw new IAIKPkcs11Exception ("Error calculating cipher: " + ex);
      }
      finally {
        finalizePkcs11Operation ();
      }
    }
    else {
      byte[] updateData = null;
      try {
        if (inputData != null) {
          updateData = pkcs11Update (inputData, offset, length);
        }

        if (operationMode_ == Cipher.ENCRYPT_MODE) {
          returnData = session_.encryptFinal ();
        }
        else if (operationMode_ == Cipher.DECRYPT_MODE) {
          returnData = session_.decryptFinal ();
        }
        else {
          throw new UnsupportedOperationException ("Method only supported " +
                                                   "in state encrypt or decrypt.");
        }

        // Same rule as the single-part branch: cleared only on success, so a failed final call
        // leads to the session being closed, not disposed.
        pkcs11OperationInitialized_ = false;
      }
      catch (TokenException ex) {
        throw new IAIKPkcs11Exception ("Error finalizing cipher: " + ex);
      }
      finally {
        finalizePkcs11Operation ();
      }
      // Update output comes first and final output follows it. Example: 16 bytes from the update
      // and 16 bytes from the final call give a 32-byte result.
      if (updateData != null && updateData.length > 0) {
        byte[] finalData = returnData;
        returnData = new byte[updateData.length + finalData.length];
        System.arraycopy (updateData, 0, returnData, 0, updateData.length);
        System.arraycopy (finalData, 0, returnData, updateData.length, finalData.length);
      }
    }

    return returnData;
  }

  /**
   * This method does the final encryption or decryption. It does a final
   * update with the given input and then finalizes the operation.
   *
   * @param inputData
   *          The input data. Can be null, if this should only finalize the
   *          operation;
   * @param offset
   *          The start offset, from where to read the data.
   * @param length
   *          The number of bytes to be read.
   * @param outputBuffer
   *          The buffer into which the encrypted or decrypted data are put.
   * @param outputBufferOffset
   *          The offset, where to put the data.
   * @return The number of bytes encrypted/decrypted and put into outputBuffer.
   * @exception BadPaddingException
   *              If the padding bytes do not match the used padding method.
   * @exception IllegalArgumentException
   *              If parameters are out of range.
   * @exception IllegalBlockSizeException
   *              If the data input is not a multiple of the block length.
   * @exception ShortBufferException
   *              If the outputBuffer is to small.
   */
  protected int pkcs11DoFinal (byte[] inputData, int offset,
      int length, byte[] outputBuffer, int outputBufferOffset)
      throws BadPaddingException, IllegalBlockSizeException, ShortBufferException
  {
    if (!initialized_ || key_ == null) {
      throw new IllegalStateException ("Cipher not initialized.");
    }

    // This also runs when only a kept result is to be given out. The doFinal that produced that
    // result ended the operation, so a fresh token operation is started here before the kept data
    // is returned.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation ();
      }
      catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
    }

    // the token operation has ended with a result that did not fit: give it out now
    byte[] resultData = (pendingFinalData_ != null) ? pendingFinalData_
        : pkcs11DoFinal( inputData, offset, length);
    // Cleared before the copy, so it holds data again only if the buffer below turns out to be too
    // short.
    pendingFinalData_ = null;

    // With a null outputBuffer nothing is copied and nothing is kept; only the length is returned.
    if (resultData != null && outputBuffer != null) {
      int space = outputBuffer.length - outputBufferOffset;
      if (space < resultData.length) {
        // The result is kept so that a repeated call with a larger buffer can give it out. The
        // token operation has already ended, so the result cannot be produced a second time. Any
        // update, the three-argument doFinal or a new init drops it.
        pendingFinalData_ = resultData;
        throw new ShortBufferException ("Output is " + resultData.length +
          "bytes long." + "The given buffer has only place for " +
          (outputBuffer.length - outputBufferOffset) + "bytes.");
      }

      System.arraycopy (resultData, 0, outputBuffer, outputBufferOffset,
        resultData.length);
    }

    return resultData.length;
  }

  /**
   * Returns the size of an encrypted block of this cipher. May be overridden
   * by subclasses, that use block cipher mechanisms.
   *
   * @return The block size (in bytes) of this PKCS#11 cipher.
   */
  protected int pkcs11GetBlockSize ()
  {
    // The default -1 also disables the space check in the buffer-based update.
    return -1;
  }

  /**
   * Returns the ciphers current IV. May be overridden by subclasses, that
   * have an Initialization Vector.
   *
   * @return The current Initialization Vector.
   */
  protected byte[] pkcs11GetIV ()
  {
    return null;
  }

  /**
   * Returns the maximum size for encrypted data produced by this cipher.
   * May be overridden by subclasses, where the maximum output size can be
   * calculated.
   *
   * @param inputLength
   *            The length of the input data. The maximum length is also
   *            dependent on the length of the data read by the next operation.
   * @return The maximum output length or -1, if the maximum output size cannot
   *          be calculated.
   */
  protected int pkcs11GetOutputSize (int inputLength)
  {
    // Callers get -1 when no bound can be computed, so they cannot size a buffer from it.
    return -1;
  }

  /**
   * Returns the parameter set used with this algorithm. The default
   * implementation returns the value of the <code>parameters_</code> field.
   * Can be overridden by subclasses, that need other information inside the
   * returned object.
   *
   * @return The algorithm parameters used by this cipher.
   */
  protected AlgorithmParameters pkcs11GetParameters ()
  {
    return parameters_;
  }

  /**
   * Initializes the cipher with the given mode, key, algorithm parameters and
   * random. This just calls
   * <code>pkcs11Init(opMode, key, (AlgorithmParameterSpec) null, random)</code>.
   *
   * @param opMode
   *            The operation mode for this cipher. This may be
   *            <code>Cipher.ENCRYPT_MODE</code>,
   *            <code>Cipher.DECRYPT_MODE</code>,
   *            <code>Cipher.WRAP_MODE</code> or
   *            <code>Cipher.UNWRAP_MODE</code>.
   * @param key
   *            The key to be used with this cipher.
   * @param algorithmParameters
   *            The algorithm parameters to be used with this cipher.
   * @param secureRandom
   *            The random generator to be used by this cipher.
   * @throws InvalidKeyException
   *             If key type is not the same as used by this cipher.
   * @throws InvalidAlgorithmParameterException
   *             If the algorithm parameters are not allowed with this cipher.
   */
  protected void pkcs11Init (int opMode, java.security.Key key,
                             AlgorithmParameters algorithmParameters, SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    AlgorithmParameterSpec parameterSpec = null;
    // The given AlgorithmParameters are not passed on; a null spec is used.
    this.pkcs11Init (opMode, key, parameterSpec, secureRandom);
  }

  /**
   * Initializes the cipher with the given mode, key and random.
   * This just calls <code>pkcs11Init(opMode, key, (AlgorithmParameterSpec)
   * null, random)</code>.
   *
   * @param opMode
   *            The operation mode for this cipher. This may be
   *            <code>Cipher.ENCRYPT_MODE</code>,
   *            <code>Cipher.DECRYPT_MODE</code>,
   *            <code>Cipher.WRAP_MODE</code> or
   *            <code>Cipher.UNWRAP_MODE</code>.
   * @param key
   *            The key to be used with this cipher.
   * @param secureRandom
   *            The random generator to be used by this cipher.
   * @throws InvalidKeyException
   *             If key type is not of type
   *             <code>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key</code> or
   *             if the key type is not the same as used by this cipher.
   */
  protected void pkcs11Init (int opMode, java.security.Key key, SecureRandom secureRandom)
    throws InvalidKeyException
  {
    try {
      AlgorithmParameterSpec parameterSpec = null;
      this.pkcs11Init (opMode, key, parameterSpec, secureRandom);
    }
    catch (InvalidAlgorithmParameterException ex) {
      // This overload cannot throw the checked exception, so it is rethrown unchecked.
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes the cipher with the given mode, key, algorithm parameters and
   * random.
   *
   * @param opMode
   *            The operation mode for this cipher. This may be
   *            <code>Cipher.ENCRYPT_MODE</code>,
   *            <code>Cipher.DECRYPT_MODE</code>,
   *            <code>Cipher.WRAP_MODE</code> or
   *            <code>Cipher.UNWRAP_MODE</code>.
   * @param key
   *            The key to be used with this cipher.
   * @param algorithmSpec
   *            The algorithm parameters to be used with this cipher.
   * @param secureRandom
   *            The random generator to be used by this cipher.
   * @throws InvalidKeyException
   *             If key type is not the same as used by this cipher.
   * @throws InvalidAlgorithmParameterException
   *             If the algorithm parameters are not allowed with this cipher.
   */
  protected void pkcs11Init (int opMode, java.security.Key key,
                          AlgorithmParameterSpec algorithmSpec,
                          SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Other modes are rejected before any field is changed.
    if (opMode != Cipher.ENCRYPT_MODE &&
            opMode != Cipher.DECRYPT_MODE &&
            opMode != Cipher.WRAP_MODE &&
            opMode != Cipher.UNWRAP_MODE) {
      // Thrown unchecked, although the JCE init methods declare checked exceptions.
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opMode);
    }

    // The mechanism is chosen from the current mode and padding at init time, so mode and padding
    // must be set before init.
    mechanism_ = this.getMechanism ();
    if (mechanism_ == null) {
      // A null mechanism means the mode and padding combination has no token mechanism.
      throw new IAIKPkcs11Exception("This cipher object has not been initialized corretly.");
    }
    // Stored only after the mode and mechanism checks have passed.
    operationMode_ = opMode;

    // we assume here key is not null and instanceof IAIKPKCS11Key,
    // because we checked that before calling this method
    key_ = (IAIKPKCS11Key) key;
    Key keyObject = key_.getKeyObject();
    // keyObject_ is replaced only after the check passes; key_ already refers to the new key at
    // this point.
    checkKeyObject ( keyObject);
    keyObject_ = keyObject;

    // For encrypt and decrypt this starts the token operation at once.
    initialize ();
  }

  /**
   * Unwraps a formerly wrapped key.
   *
   * @param wrappedKey
   *            The wrapped key deata.
   * @param algorithm
   *            The algorithm name of the plain key.
   * @param wrappedKeyType
   *            The type of the wrapped key (Cipher.SECRET_KEY) etc.
   * @return The unwrapped key.
   * @throws InvalidKeyException
   *             If token does not support the type or algorithm of the
   *             unwrapped key.
   * @throws NoSuchAlgorithmException
   *             If the token does not support the unwrapping mechanism.
   * @exception IllegalStateException
   *              If this cipher is not initialized.
   * @exception UnsupportedOperationException
   *              If this cipher was not initialized for unwrapping keys.
   * @exception NullPointerException
   *              If wrappedKey is null.
   */
  protected java.security.Key pkcs11Unwrap (byte[] wrappedKey, String algorithm,
                          int wrappedKeyType)
    throws NoSuchAlgorithmException, InvalidKeyException
  {
    if (!initialized_ || key_ == null) {
      throw new IllegalStateException ("Cipher not initialized.");
    }

    // Checked before the mode, so a null argument fails even on a cipher in the wrong mode.
    if (wrappedKey == null) {
      throw new NullPointerException ("Argument \"wrappedKey\" must not " +
                                      "be null.");
    }

    // Checked before any session is started.
    if (operationMode_ != Cipher.UNWRAP_MODE) {
      throw new UnsupportedOperationException ("Method only supported in " +
                                               "state unwrap.");
    }

    // In unwrap mode this only gets and authorizes a session; no token operation is started.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation ();
      }
      catch (InvalidKeyException ex) {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
      catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
    }

    GenericTemplate keyTemplate = null;
    // A template is built only for secret, public and private keys, holding CKA_CLASS and
    // CKA_KEY_TYPE. Any other key type passes a null template to the token.
    if (wrappedKeyType == Cipher.SECRET_KEY) {
      keyTemplate = new GenericTemplate ();

      LongAttribute keyClass = new LongAttribute (Attribute.CLASS);
      keyClass.setLongValue (ObjectClass.SECRET_KEY);
      keyTemplate.addAttribute (keyClass);
    }
    else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
      keyTemplate = new GenericTemplate ();

      LongAttribute keyClass = new LongAttribute (Attribute.CLASS);
      keyClass.setLongValue (ObjectClass.PUBLIC_KEY);
      keyTemplate.addAttribute (keyClass);
    }
    else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
      keyTemplate = new GenericTemplate ();

      LongAttribute keyClass = new LongAttribute (Attribute.CLASS);
      keyClass.setLongValue (ObjectClass.PRIVATE_KEY);
      keyTemplate.addAttribute (keyClass);
    }

    if (keyTemplate != null) {
      // The key type is derived from the algorithm name given by the caller.
      Long keyAlgorithm = IAIKPKCS11Key.getAlgorithmCode (algorithm);
      LongAttribute keyAlgorithmAttr = new LongAttribute (Attribute.KEY_TYPE);
      keyAlgorithmAttr.setLongValue (keyAlgorithm);
      keyTemplate.addAttribute (keyAlgorithmAttr);
    }

    iaik.pkcs.pkcs11.objects.Key keyObject = null;
    try {
      keyObject = session_.unwrapKey (mechanism_, key_.getKeyObject(),
                            wrappedKey, keyTemplate);
    }
    catch (PKCS11Exception ex) {
      // The session is ended before any exception is thrown.
      finalizePkcs11Operation ();
      // These two error codes map to the JCE exceptions; every other token error becomes an
      // IAIKPkcs11Exception.
      if (ex.getErrorCode () == PKCS11Constants.CKR_MECHANISM_INVALID) {
        throw new NoSuchAlgorithmException ("Token does not support this algorithm: " +
                                            ex);
      }
      else if (ex.getErrorCode () == PKCS11Constants.CKR_WRAPPED_KEY_INVALID) {
        throw new InvalidKeyException ("Token does not support the algorithm of the " +
                                       "wrapped key: " + ex);
      }
      else {
        throw new IAIKPkcs11Exception ("Error unwrapping key: " + ex);
      }
    }
    catch (TokenException ex) {
      // Any other token error also ends the session first.
      finalizePkcs11Operation ();
      throw new IAIKPkcs11Exception ("Error unwrapping key: " + ex);
    }

    IAIKPKCS11Key key = null;
    // Private keys go through the generic factory; public and secret keys use the typed factories.
    if (keyObject instanceof PrivateKey) {
      key = IAIKPKCS11Key.create (tokenManager_, keyObject);
    }
    else if (keyObject instanceof PublicKey) {
      key = IAIKPKCS11PublicKey.create (tokenManager_, (PublicKey) keyObject);
    }
    else if (keyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      key = IAIKPKCS11SecretKey.create (tokenManager_,
                                        (iaik.pkcs.pkcs11.objects.SecretKey) keyObject);
    }
    else {
      finalizePkcs11Operation ();
      // The session is ended before the exception, as in the other failure paths.
      throw new InvalidKeyException ("This type of PKCS#11 key cannot be handled: " +
                                     keyObject);
    }

    // A session object (CKA_TOKEN false) lives only as long as its session, so the session is
    // handed to the key. The flag is cleared so that finalizePkcs11Operation disposes the session
    // rather than closing it. For a token object the flag stays true and the session is closed.
    if (!keyObject.getToken().getBooleanValue()) {
      // keep the session open, if there is a non-token key
      key.setSession (session_);
      pkcs11OperationInitialized_ = false;
    }

    // For session keys the session now belongs to the key; for token keys it is closed here.
    finalizePkcs11Operation ();

    // notify all key stores, that we have added a new key
    tokenManager_.notifyKeyStores ();

    return key;
  }

  /**
   * Updates the cipher function. Data not used yet will be kept and combined
   * with the data given next time this method is called.
   *
   * @param data
   *            The data to be used for the next encryption or decryption step.
   * @param offset
   *            The start offset, from where to read the data.
   * @param length
   *            The number of bytes to be read.
   * @return The data encrypted or decrypted by this function call.
   * @exception IllegalArgumentException
   *                If parameters are out of range.
   * @exception IllegalStateException
   *                If this cipher is not initialized.
   */
  protected byte[] pkcs11Update (byte[] data, int offset, int length)
  {
    if (!initialized_ || key_ == null) {
      throw new IllegalStateException ("Cipher not initialized.");
    }

    // Restarts the token operation after a previous doFinal ended it.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation ();
      }
      catch (InvalidKeyException ex) {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
      catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
    }

    // Checked only after the operation has been started, so a null argument still leaves a started
    // operation.
    if (data == null) {
      throw new NullPointerException ("Argument \"data\" must not be null.");
    }
    if (offset + length > data.length) {
      throw new IllegalArgumentException ("Arguments must satisfy " +
                                          "((offset + length) <= data.length).");
    }

    byte[] updateData = null;

    byte[] encData = null;
    if (offset == 0 && length == data.length) {
      encData = data;
    }
    else {
      encData = new byte[length];
      System.arraycopy (data, offset, encData, 0, length);
    }

    try {
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        updateData = session_.encryptUpdate (encData);
      }
      else if (operationMode_ == Cipher.DECRYPT_MODE) {
        updateData = session_.decryptUpdate (encData);
      }
      else {
        throw new UnsupportedOperationException ("Method only supported " +
                                                 "in state encrypt or decrypt.");
      }
    }
    catch (TokenException ex) {
      // On a token error the session is closed, ending the failed operation; the next call starts
      // a new one.
      finalizePkcs11Operation ();
      throw new IAIKPkcs11Exception ("Error updating cipher: " + ex);
    }

    // From now on doFinal must use the final call instead of single-part encrypt or decrypt.
    updateUsed_ = true;

    return updateData;
  }

  protected int pkcs11Update (byte[] data, int offset, int length,
      byte[] outputData, int outputOffset) throws ShortBufferException
  {
    if (!initialized_ || key_ == null) {
      throw new IllegalStateException ("Cipher not initialized.");
    }

    // The three-argument update below does the range check on offset and length.
    if (data == null) {
      throw new NullPointerException ("Argument \"data\" must not be null.");
    }

    // the token consumes the input: check the space before, an update gives
    // out at most the input rounded up to whole blocks
    int blockSize = pkcs11GetBlockSize ();
    // The token consumes the input, so the space is checked before the update. Example: blockSize
    // 16 and length 20 give (20 + 15) / 16 * 16 = 32. With a block size of 0 or less, as the
    // default -1, maxLength is 0 and no check is made up front.
    int maxLength = (blockSize > 0) ? (length + blockSize - 1) / blockSize * blockSize : 0;
    if (outputData != null && maxLength > outputData.length - outputOffset) {
      throw new ShortBufferException ("Output is up to " + maxLength +
        " bytes long. The given buffer has only place for " +
        (outputData.length - outputOffset) + " bytes.");
    }

    byte[] tmpData = pkcs11Update( data, offset, length);

    if (tmpData != null && outputData != null) {
      // This second check runs after the token has already consumed the input, so a failure here
      // loses that update output. Only the check above avoids this, and only for ciphers that
      // report a block size.
      if (outputData.length - outputOffset < tmpData.length) {
        throw new ShortBufferException ("Output is "+ tmpData.length +
          "bytes long." + "The given buffer has only place for " +
          (outputData.length - outputOffset) + "bytes.");
      }
      System.arraycopy (tmpData, 0, outputData, outputOffset, tmpData.length);
    }

    // Marks the operation as multi-part, so the next doFinal uses the final call.
    updateUsed_ = true;

    // A null update result counts as zero bytes written.
    return (tmpData != null) ? tmpData.length : 0;
  }

  /**
   * Wraps a key.
   *
   * @param key
   *            The key to be wrapped using this cipher. The key must be of
   *            type <code>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key</code>.
   * @return The wrapped key.
   * @throws InvalidKeyException
   *             If the key type is not the same as used by this cipher or or
   *             the token does not support wrapping this key type.
   * @exception IllegalBlockSizeException
   *                If no padding is used and the key data does not match the
   *                block size.
   * @exception IllegalStateException
   *                If this cipher is not initialized.
   * @exception UnsupportedOperationException
   *                If this cipher was not initialized for wrapping keys.
   * @exception NullPointerException
   *                If argument key is null.
   */
  protected byte[] pkcs11Wrap (java.security.Key key)
    throws InvalidKeyException, IllegalBlockSizeException
  {
    if (!initialized_ || key_ == null) {
      throw new IllegalStateException ("Cipher not initialized.");
    }

    if (key == null) {
      throw new NullPointerException ("Argument \"key\" must not be null.");
    }

    // Only provider keys can be wrapped, because the token wraps its own key object.
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException ("Argument key must be of instance " +
                               "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key.");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation ();
      }
      catch (InvalidKeyException ex) {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
      catch (InvalidAlgorithmParameterException ex) {
        finalizePkcs11Operation ();
        throw new IAIKPkcs11Exception ("Could not reinitialize PKCS#11 cipher for " +
                                 "next cipher operation: " + ex.toString ());
      }
    }

    Key wrappedKeyObject = ((IAIKPKCS11Key) key).getKeyObject();
    byte[] wrappedKey = null;
    try {
      // The mode is checked here, inside the try, so a session has already been started when a
      // wrong mode is rejected. The finally block ends it.
      if (operationMode_ == Cipher.WRAP_MODE) {
        wrappedKey = session_.wrapKey (mechanism_, key_.getKeyObject(), wrappedKeyObject);
      }
      else {
        throw new UnsupportedOperationException ("Method only supported in " +
                                                 "state wrap.");
      }
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception ("Error wrapping key: " + ex);
    }
    finally {
      // Runs on success and on failure. The session is closed, because wrap mode leaves the
      // operation flag set.
      finalizePkcs11Operation ();
    }

    return wrappedKey;
  }

}
