/*
 * Builds a DES key template whose value is the key bytes taken from a DESKeySpec directly or, for
 * any other spec, from a SecretKeySpec's encoding once validateKeySpec has passed it.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DESSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES secret key factory; it takes a DESKeySpec too.
 */
public class DesKeyFactory extends SecretKeyFactory
{
  /** Name of the algorithm of this key factory. */
  protected final static String ALGORITHM_NAME = "DES";

  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec) throws InvalidKeySpecException
  {
    byte[] keyBits;
    // A DESKeySpec bypasses validateKeySpec; getKey supplies its key bytes.
    if (keySpec instanceof DESKeySpec) {
      keyBits = ((DESKeySpec)keySpec).getKey();
    }
    else {
      validateKeySpec(keySpec);
      keyBits = ((SecretKeySpec)keySpec).getEncoded();
    }

    DESSecretKey generatedKey = new DESSecretKey();
    generatedKey.getValue().setByteArrayValue(keyBits);
    return generatedKey;
  }

  protected String getAlgorithmName ()
  {
    return ALGORITHM_NAME;
  }

  protected boolean isAlgorithmAccepted (String algorithm)
  {
    // Case-insensitive, so des is accepted; null yields false rather than an exception.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }
}
