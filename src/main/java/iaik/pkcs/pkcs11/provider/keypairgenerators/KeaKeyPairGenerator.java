package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * This class implements the key-pair generator for KEA key pairs.<br>
 * 
 * @see iaik.pkcs.pkcs11.provider.IAIKPkcs11
 * @see iaik.pkcs.pkcs11.objects.Object
 */
public class KeaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Create a KEA public key creation template from the user public key template
   * and the given algorithm parameter spec.
   * 
   * @param keyPairGeneratorSpec the key-pair generation spec.
   * @return the KEA public key creation template.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGeneratorSpec) {
    iaik.pkcs.pkcs11.objects.Object publicKeyTemplate;
    AlgorithmParameterSpec algoParameterSpec = keyPairGeneratorSpec.getAlgorithmParameterSpec();
    // KEA uses the same p, q, g domain parameters as DSA, so a DSAParameterSpec and the DSA public
    // key attribute set are reused. With a null spec the user template is returned unchanged and
    // may be null.
    if ((algoParameterSpec != null) && (algoParameterSpec instanceof DSAParameterSpec)) {
      DSAParameterSpec dsaParameterSpec = ((DSAParameterSpec) algoParameterSpec);
      DSAPublicKey attributeKey = new DSAPublicKey();
      BigInteger p = dsaParameterSpec.getP();
      BigInteger q = dsaParameterSpec.getQ();
      BigInteger g = dsaParameterSpec.getG();

      // PKCS#11 big integer attributes carry no sign byte, hence the unsigned conversion.
      byte[] pDer = Util.unsignedBigIntergerToByteArray(p);
      byte[] qDer = Util.unsignedBigIntergerToByteArray(q);
      byte[] gDer = Util.unsignedBigIntergerToByteArray(g);

      attributeKey.getPrime().setByteArrayValue(pDer);
      attributeKey.getSubprime().setByteArrayValue(qDer);
      attributeKey.getBase().setByteArrayValue(gDer);

      PublicKey originalPublicKeyTemplate = keyPairGeneratorSpec.getPublicKeyTemplate();

      GenericTemplate template = new GenericTemplate();
      // Domain parameters first, then the user template's present attributes. A null user template
      // leaves only prime, subprime and base.
      template.addAllPresentAttributes(attributeKey);
      if (originalPublicKeyTemplate != null)
        template.addAllPresentAttributes(originalPublicKeyTemplate);
      publicKeyTemplate = template;
    } else {
      publicKeyTemplate = keyPairGeneratorSpec.getPublicKeyTemplate();
    }
    return publicKeyTemplate;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "KEA";
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.KEA_KEY_PAIR_GEN;
  }

  /**
   * Test whether the specified algorithm parameter spec is compatible. The
   * algorithm parameters must be either null or of class DSAParameterSpec
   * 
   * @param algorithmParameterSpec the algorithm parameter spec to test.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec)
      throws InvalidAlgorithmParameterException {
    // Accepts the same type that createPublicKeyCreationTemplate consumes, so a DHParameterSpec is
    // rejected here.
    if ((algorithmParameterSpec != null) && (!(algorithmParameterSpec instanceof DSAParameterSpec))) {
      throw new InvalidAlgorithmParameterException(
          new StringBuffer(
              "This key-pair generator does not accept the given parameters. They must be null or an isntance of ")
              .append("DSAParameterSpec").append(", but they are ").append(algorithmParameterSpec).toString());
    }
  }

}
