/*
 * Builds a triple DES key template whose value is the key bytes taken from a DESedeKeySpec as it
 * is or, for any other spec, from a SecretKeySpec's encoding after validateKeySpec.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DES3SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES secret key factory; it takes a DESedeKeySpec too.
 */
public class DesEdeKeyFactory extends SecretKeyFactory
{
  /** Name of the algorithm of this key factory. */
  protected final static String ALGORITHM_NAME = "DESede";

  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec) throws InvalidKeySpecException
  {
    byte[] keyBits;
    // A DESedeKeySpec skips validateKeySpec and gives its key bytes through getKey.
    if (keySpec instanceof DESedeKeySpec) {
      keyBits = ((DESedeKeySpec)keySpec).getKey();
    }
    else {
      validateKeySpec(keySpec);
      keyBits = ((SecretKeySpec)keySpec).getEncoded();
    }

    DES3SecretKey generatedKey = new DES3SecretKey();
    generatedKey.getValue().setByteArrayValue(keyBits);
    return generatedKey;
  }

  protected String getAlgorithmName ()
  {
    return ALGORITHM_NAME;
  }

  protected boolean isAlgorithmAccepted (String algorithm)
  {
    // Matching ignores case, e.g. desede or DESEDE; null is refused.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }
}
