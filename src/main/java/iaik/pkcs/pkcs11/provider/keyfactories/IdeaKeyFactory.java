/*
 * Builds a PKCS#11 IDEA secret key template whose value attribute holds the raw bytes of a
 * SecretKeySpec, validated first by the inherited validateKeySpec. Only the algorithm name IDEA is
 * accepted.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.IDEASecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class IdeaKeyFactory extends SecretKeyFactory {

  /** Name under which this key factory is registered at a Provider. */
  protected static final String ALGORITHM_NAME = "IDEA";

  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec)
    throws InvalidKeySpecException
  {
    validateKeySpec(keySpec);
    
    IDEASecretKey ideaSecretKey = new IDEASecretKey ();
    // set template's attributes
    byte[] encoded = ((SecretKeySpec)keySpec).getEncoded();
    ideaSecretKey.getValue().setByteArrayValue(encoded);

    return ideaSecretKey;
  }

  protected String getAlgorithmName ()
  {
    return ALGORITHM_NAME;
  }
  
  protected boolean isAlgorithmAccepted (String algorithmName)
  {
    // Null yields false; the match ignores case, so "idea" and "Idea" are accepted too.
    return (algorithmName != null) && algorithmName.equalsIgnoreCase(ALGORITHM_NAME);
  }
  
}
