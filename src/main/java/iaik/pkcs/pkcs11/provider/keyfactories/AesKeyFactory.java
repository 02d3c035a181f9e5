/*
 * Builds the AES key template for a SecretKeySpec by copying the spec's encoded bytes into the
 * value of a new AESSecretKey.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.AESSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * AES secret key factory.
 */
public class AesKeyFactory extends SecretKeyFactory
{
  /** Name of the algorithm of this key factory. */
  protected final static String ALGORITHM_NAME = "AES";

  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec) throws InvalidKeySpecException
  {
    validateKeySpec(keySpec);

    AESSecretKey generatedKey = new AESSecretKey();
    // The cast needs validateKeySpec to have let through only a SecretKeySpec; any other spec
    // would throw ClassCastException here.
    generatedKey.getValue().setByteArrayValue(((SecretKeySpec)keySpec).getEncoded());
    return generatedKey;
  }

  protected String getAlgorithmName ()
  {
    return ALGORITHM_NAME;
  }

  protected boolean isAlgorithmAccepted (String algorithm)
  {
    // Case is ignored, so aes is accepted; null is not.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }
}
