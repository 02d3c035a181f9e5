package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements the key-pair generator for Diffie-Hellmann key pairs.<br>
 * 
 * @see iaik.pkcs.pkcs11.provider.IAIKPkcs11
 * @see iaik.pkcs.pkcs11.objects.Object
 */
public class DhKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Create a Diffie-Hellmann private key creation template from the user private
   * key template and the given algorithm parameter spec.
   * 
   * @param keyPairGeneratorSpec the key-pair generation spec.
   * @return the Diffie-Hellmann private key creation template.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGeneratorSpec) {
    iaik.pkcs.pkcs11.objects.Object privateKeyTemplate;
    AlgorithmParameterSpec algoParameterSpec = keyPairGeneratorSpec.getAlgorithmParameterSpec();
    // Any other spec, including null, leaves both templates exactly as the user supplied them. For
    // a PKCS11KeyPairGenerationSpec, validateAlgorithmParameterSpec has already rejected other
    // non-null types.
    if ((algoParameterSpec != null) && (algoParameterSpec instanceof DHParameterSpec)) {
      DHParameterSpec dhParameterSpec = ((DHParameterSpec) algoParameterSpec);
      DHPrivateKey attributeKey = new DHPrivateKey();
      // getL is the private value length in bits, and a DHParameterSpec built without one reports
      // 0. Only a positive length becomes the value-bits attribute, e.g. L = 256 asks the token
      // for a 256-bit private value.
      int bitSize = dhParameterSpec.getL();
      if (bitSize > 0) {
        attributeKey.getValueBits().setLongValue(new Long(bitSize));
        PrivateKey originalPrivateKeyTemplate = keyPairGeneratorSpec.getPrivateKeyTemplate();
        GenericTemplate template = new GenericTemplate();
        // The spec-derived attribute goes in first and the user template's present attributes
        // after it. A null user template yields a template holding only value-bits.
        template.addAllPresentAttributes(attributeKey);
        if (originalPrivateKeyTemplate != null)
          template.addAllPresentAttributes(originalPrivateKeyTemplate);
        privateKeyTemplate = template;
      } else {
        // Without a length the user template passes through unchanged and may be null.
        privateKeyTemplate = keyPairGeneratorSpec.getPrivateKeyTemplate();
      }
    } else {
      privateKeyTemplate = keyPairGeneratorSpec.getPrivateKeyTemplate();
    }
    return privateKeyTemplate;
  }

  /**
   * Create a Diffie-Hellmann public key creation template from the user public
   * key template and the given algorithm parameter spec.
   * 
   * @param keyPairGeneratorSpec the key-pair generation spec.
   * @return the Diffie-Hellmann public key creation template.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGeneratorSpec) {
    iaik.pkcs.pkcs11.objects.Object publicKeyTemplate;
    AlgorithmParameterSpec algoParameterSpec = keyPairGeneratorSpec.getAlgorithmParameterSpec();
    // Prime and base go on the public template only; the private template receives at most the
    // value-bits attribute.
    if ((algoParameterSpec != null) && (algoParameterSpec instanceof DHParameterSpec)) {
      DHParameterSpec dhParameterSpec = ((DHParameterSpec) algoParameterSpec);
      DHPublicKey attributeKey = new DHPublicKey();
      BigInteger p = dhParameterSpec.getP();
      BigInteger g = dhParameterSpec.getG();

      // PKCS#11 big integer attributes carry no sign byte, hence the unsigned conversion of p and
      // g.
      byte[] pDer = Util.unsignedBigIntergerToByteArray(p);
      byte[] gDer = Util.unsignedBigIntergerToByteArray(g);

      attributeKey.getPrime().setByteArrayValue(pDer);
      attributeKey.getBase().setByteArrayValue(gDer);

      PublicKey originalPublicKeyTemplate = keyPairGeneratorSpec.getPublicKeyTemplate();

      GenericTemplate template = new GenericTemplate();
      template.addAllPresentAttributes(attributeKey);
      // Same merge order as the private template: spec-derived prime and base first, user
      // attributes after.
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
    return "DH";
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerator#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.DH_PKCS_KEY_PAIR_GEN;
  }

  /**
   * Test whether the specified algorithm parameter spec is compatible. The
   * algorithm parameters must be either null or of class DHParameterSpec
   * 
   * @param algorithmParameterSpec the algorithm parameter spec to test.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec)
      throws InvalidAlgorithmParameterException {
    // A null spec is accepted here and then leaves both templates unchanged.
    if ((algorithmParameterSpec != null) && (!(algorithmParameterSpec instanceof DHParameterSpec))) {
      throw new InvalidAlgorithmParameterException(
          new StringBuffer(
              "This key-pair generator does not accept the given parameters. They must be null or an isntance of ")
              .append("DHParameterSpec").append(", but they are ").append(algorithmParameterSpec).toString());
    }
  }

}
