/*
 * Collects every byte passed to update in a memory buffer and hands it all to the token in one
 * sign or verify call when the operation ends. Both init methods reset the buffer after the
 * superclass has set up the key. Sign and verify check the operation state, start the token
 * operation again through ensurePkcs11Operation if needed, and then call the session. In a finally
 * block they clear the buffer and call finalizePkcs11Operation. The flag
 * pkcs11OperationInitialized_ is cleared once the token has finished a call, so the next sign or
 * verify starts a new token operation.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * A signature engine for mechanisms that sign or verify the data in one token call,
 * e.g. raw RSA or DSA: it collects the data until the signature is made or verified.
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature {

  /**
   * The data collected for the current operation.
   */
  protected ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();

  protected void pkcs11InitSign(PrivateKey privateKey) throws InvalidKeyException {
    super.pkcs11InitSign(privateKey);
    // The reset comes after the superclass init, so data left over from an unfinished earlier
    // operation is never signed or verified with the new key.
    buffer_.reset();
  }

  protected void pkcs11InitVerify(PublicKey publicKey) throws InvalidKeyException {
    super.pkcs11InitVerify(publicKey);
    buffer_.reset();
  }

  protected void pkcs11Update(byte[] data, int off, int len) throws SignatureException {
    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    // Nothing reaches the token here; memory use grows with the total length of the message until
    // sign or verify.
    buffer_.write(data, off, len);
  }

  protected byte[] pkcs11Sign() throws SignatureException {
    if (operationState_ != SIGN) {
      throw new SignatureException("Signature object not in sign state");
    }
    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    ensurePkcs11Operation();
    try {
      byte[] signature = session_.sign(buffer_.toByteArray());
      // Only a successful call clears the flag; after a TokenException it is left as it was.
      pkcs11OperationInitialized_ = false;
      return signature;
    } catch (TokenException ex) {
      throw new SignatureException(ex.toString());
    } finally {
      // The finally block runs on success and on failure alike, so a failed call also discards the
      // collected data.
      buffer_.reset();
      finalizePkcs11Operation();
    }
  }

  protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
    if (operationState_ != VERIFY) {
      throw new SignatureException("Signature object not in verify state");
    }
    if (!initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    ensurePkcs11Operation();
    boolean result = false;
    try {
      session_.verify(buffer_.toByteArray(), signature);
      result = true;
      pkcs11OperationInitialized_ = false;
    } catch (PKCS11Exception ex) {
      // An invalid signature or one of the wrong length ends the token operation and makes verify
      // return false. Any other PKCS#11 error becomes a SignatureException.
      if (ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID
          || ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE) {
        pkcs11OperationInitialized_ = false;
      } else {
        throw new SignatureException(ex.toString());
      }
    } catch (TokenException ex) {
      // the token failed
      throw new SignatureException(ex.toString());
    } finally {
      buffer_.reset();
      finalizePkcs11Operation();
    }
    return result;
  }

  /**
   * Starts the token operation again if the last one has finished.
   */
  protected void ensurePkcs11Operation() {
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ex) {
        // InvalidKeyException is checked and this method declares none, so the operation is
        // finalized and the error is rethrown as an unchecked IAIKPkcs11Exception.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
            + ex.toString());
      }
    }
  }

}
