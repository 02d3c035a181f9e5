/*
 * Builds a PKCS#11 generic secret key template whose value attribute holds the raw bytes of a
 * SecretKeySpec, after the inherited validateKeySpec has run. It accepts any algorithm name.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.GenericSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class GenericKeyFactory extends SecretKeyFactory {

  protected static final String ALGORITHM_NAME = "Generic";


  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // Runs before the cast below; a spec that is not a SecretKeySpec would otherwise fail with
    // ClassCastException.
    validateKeySpec(keySpec);
    
    GenericSecretKey genericKeySecretObject = new GenericSecretKey ();
    // set template's attributes
    byte[] encoded = ((SecretKeySpec)keySpec).getEncoded();
    genericKeySecretObject.getValue().setByteArrayValue(encoded);

    return genericKeySecretObject;
  }
  
  
  protected String getAlgorithmName ()
  {
    return ALGORITHM_NAME;
  }

  /**
   * Returns true for every name, null included, because the key type carries no algorithm.
   */
  protected boolean isAlgorithmAccepted (String algorithmName)
  {
    // this is a generic type of secret key
    return true;
  }
  

}
