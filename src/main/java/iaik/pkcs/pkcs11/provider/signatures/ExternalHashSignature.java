/*
 * Signature engine that hashes the message in software and has the token sign or verify only the
 * digest. The init methods fetch or reset a delegate MessageDigest, and the update methods feed
 * it. Sign and verify take the digest, pass it through prepareHash for subclass encoding, and then
 * call the token session. pkcs11OperationInitialized_ is cleared after a token call, so the next
 * sign or verify restarts the token operation first. finalizePkcs11Operation runs on every exit.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * The <code>ExternalHashSignature</code> is the base class for all built in signature
 * operations if an external hash computation is necessary. Subclasses may prepare the
 * hash (e.g. DER encode it as a DigestInfo) before it is signed by the token.
 */

public abstract class ExternalHashSignature
  extends PKCS11Signature
{
  private static final boolean DEBUG = false;
  
  /**
   * the message digest used to compute the hash outside of the token
   */
  protected MessageDigest messageDigest_;
  
  protected ExternalHashSignature()
  {
  }
  
  protected abstract Mechanism getMechanism();

  /**
   * Uses the delegate provider of this engine's token manager when one is set, otherwise the
   * global delegate provider, and asks it for the digest the subclass names. A null answer becomes
   * an IAIKPkcs11Exception here rather than a NullPointerException later in update.
   */
  protected MessageDigest getMessageDigest()
    throws IAIKPkcs11Exception
  {
    DelegateProvider delegateProvider;
    if (tokenManager_ != null)
    {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();      
    }
    else
    {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
        
    String messageDigestAlg = getMessageDigestName();
    MessageDigest md = delegateProvider.getMessageDigest(messageDigestAlg);
    if (md == null)
    {
      throw new IAIKPkcs11Exception("Could not get delegate message digest engine for " + messageDigestAlg);
    }
    
    return md;
  }
  
  protected abstract String getMessageDigestName();
  
  protected void pkcs11InitSign(PrivateKey privateKey)
    throws InvalidKeyException
  {
    super.pkcs11InitSign(privateKey);
    
    // The digest object is created once and reused across inits. reset discards bytes fed before a
    // re-init, so each new signature starts from an empty hash.
    if (messageDigest_ == null)
    {
      messageDigest_ = getMessageDigest();
    }
    else
    {
      messageDigest_.reset();
    }
  }
  
  protected void pkcs11InitVerify(PublicKey publicKey)
    throws InvalidKeyException
  {
    super.pkcs11InitVerify(publicKey);
    
    if (messageDigest_ == null)
    {
      messageDigest_ = getMessageDigest();
    }
    else
    {
      messageDigest_.reset();
    }
  }  

  protected byte[] pkcs11Sign()
    throws SignatureException
  {
    // The state checks run before the digest is consumed, so a rejected call leaves the
    // accumulated hash untouched.
    if (operationState_ != SIGN)
    {
      throw new SignatureException("Signature object not in sign state");
    }
    if (!initialized_)
    {
      throw new SignatureException("Signature object not initialzed");
    }
    // After a previous sign or verify the token operation is closed, so it is restarted here with
    // the key given at init. A key the token now rejects surfaces as IAIKPkcs11Exception.
    if (!pkcs11OperationInitialized_)
    {
      try
      {
        initializePkcs11Operation();
      }
      catch (InvalidKeyException ike)
      {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
          + ike.toString());
      }
    }
      
    // MessageDigest.digest also resets the digest, so data for the next signature is hashed from
    // scratch.
    byte[] hashValue = messageDigest_.digest();
    
    hashValue = prepareHash(hashValue);
    
    byte[] retval = null;
    
    try
    {
      retval = session_.sign(hashValue);
      // Cleared so the following sign or verify reinitializes the token operation before using the
      // session.
      pkcs11OperationInitialized_ = false;
    }
    catch (TokenException te)
    {
      throw new SignatureException(te.toString());
    }
    finally
    {
      finalizePkcs11Operation();
    }
    
    return retval;
  }

  /**
   * The bytes go only to the software digest; the token sees nothing until sign or verify.
   */
  protected void pkcs11Update(byte b)
    throws SignatureException
  {
    if (!initialized_)
    {
      throw new SignatureException("Signature object not initialzed");
    }
    messageDigest_.update(b);
  }
  
  protected void pkcs11Update(byte[] b, int off, int len)
    throws SignatureException
  {
    if (!initialized_)
    {
      throw new SignatureException("Signature object not initialzed");
    }
    messageDigest_.update(b, off, len);
  }  
  
  protected boolean pkcs11Verify(byte[] signature)
    throws SignatureException
  {
    if (operationState_ != VERIFY)
    {
      throw new SignatureException("Signature object not in verify state");
    }
    if (!initialized_)
    {
      throw new SignatureException("Signature object not initialzed");
    }
    
    if (!pkcs11OperationInitialized_)
    {
      try
      {
        initializePkcs11Operation();
      }
      catch (InvalidKeyException ike)
      {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "
          + ike.toString());
      }
    }
    
    boolean result = false;
    
    byte[] hashValue = messageDigest_.digest();
    hashValue = prepareHash(hashValue);
    
    try
    {
      session_.verify(hashValue, signature);
      result = true;
      pkcs11OperationInitialized_ = false;
    }
    catch (PKCS11Exception pe)
    {
      // A signature the token reports as invalid or of the wrong length is a normal false result.
      // Any other PKCS#11 error code becomes a SignatureException.
      if (pe.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID
          || pe.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE)
      {
        result = false;
        pkcs11OperationInitialized_ = false;
      }
      else
      {
        throw new SignatureException(pe.toString());
      }
    }
    catch (TokenException te)
    {
      // the token failed
      throw new SignatureException(te.toString());
    }
    finally
    {
      finalizePkcs11Operation();
    }
    
    return result;

  }
  
  /**
   * Allows subclasses to prepare the hash to be signed before it is passed to the token
   * @param operatorData the data to prepare
   * @return the prepared data
   * @throws IAIKPkcs11Exception
   */
  protected byte[] prepareHash(byte[] operatorData)
    throws IAIKPkcs11Exception
  {
    // By default the digest passes through unchanged, which the DSA, ECDSA and PSS subclasses rely
    // on since they do not override this.
    return operatorData;
  }
}
