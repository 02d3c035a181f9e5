/*
 * Converts a SecretKeySpec with algorithm RC5 into a PKCS#11 RC5 secret key template carrying the
 * raw key bytes as its value, which pkcs11GenerateSecret adds after the PKCS11KeySpec's optional
 * template before creating the key on the token.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC5SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * RC5 secret key factory.
 */
public class Rc5KeyFactory extends SecretKeyFactory
{
  /** Name of the algorithm of this key factory. */
  protected final static String ALGORITHM_NAME = "RC5";



  /*
   * @see iaik.pkcs.pkcs11.provider.keyfactories.SecretKeyFactory#createKeyCreationTemplate(java.security.spec.KeySpec)
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec) throws InvalidKeySpecException
  {
    // check the key spec
    validateKeySpec(keySpec);

    RC5SecretKey generatedKey = new RC5SecretKey();
    byte[] keyBits = ((SecretKeySpec)keySpec).getEncoded();
    // The key bytes go into the value attribute, so this template's present attributes are added
    // after those of the spec's template.
    generatedKey.getValue().setByteArrayValue(keyBits);
    return generatedKey;
  }


  /*
   * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11SecretKeyFactory#getAlgorithmName()
   */
  protected String getAlgorithmName ()
  {
    return ALGORITHM_NAME;
  }


  /*
   * @see iaik.pkcs.pkcs11.provider.keyfactories.SecretKeyFactory#isAlgorithmAccepted(java.lang.String)
   */
  protected boolean isAlgorithmAccepted (String algorithm)
  {
    // Null-safe, case-insensitive match: "Rc5" is accepted, null or "RC2" give false.
    return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }
}
