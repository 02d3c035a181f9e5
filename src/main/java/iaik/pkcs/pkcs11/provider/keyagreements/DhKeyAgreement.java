package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters;

import java.security.InvalidKeyException;

/**
 * The key agreement class for DH key agreement.
 *
 */
public class DhKeyAgreement extends PKCS11KeyAgreement
{
  /**
   * The name of this algorithm.
   */
  protected static String KEY_AGREEEMENT_ALGORITHM_NAME = "DiffieHellman";

  /**
   * The mechanism used for key agreement. This reference is cached between
   * calls to avoid new allocation for each call.
   */
  protected Mechanism mechanism_;

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreement#checkInitKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkInitKeyObject(Key key) throws InvalidKeyException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    // Init requires the local private key. The other party's public key is given in a phase.
    if (!(key instanceof DHPrivateKey)) {
      throw new InvalidKeyException("key must be of instance DHPrivateKey.");
    }
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreement#checkPhaseKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkPhaseKeyObject(Key key) throws InvalidKeyException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof DHPublicKey)) {
      throw new InvalidKeyException("key must be of instance DHPublicKey.");
    }
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreement#getAlgorithmName()
   */
  protected String getAlgorithmName()
  {
    return KEY_AGREEEMENT_ALGORITHM_NAME;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreement#getMaxSecretLength(iaik.pkcs.pkcs11.objects.Key)
   */
  protected int getMaxSecretLength(Key key)
  {
    // The cast relies on checkPhaseKeyObject having accepted only DHPublicKey. The shared secret
    // cannot be longer than the prime's byte array.
    return ((DHPublicKey) key).getPrime().getByteArrayValue().length;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreement#getMechanism()
   */
  protected Mechanism getMechanism()
  {
    // The mechanism is rebuilt only after the key agreement spec changed. Otherwise the cached
    // instance is returned.
    if (keyAgreementSpecChanged_) {
      // update the mechanism parameters:
      Mechanism newMechanism = (Mechanism) Mechanism.DH_PKCS_DERIVE.clone();

      Key phaseKeyObject = this.phaseKey_.getKeyObject();
      // Without a phase key the mechanism has no parameters. The other party's public value
      // becomes the DH_PKCS_DERIVE parameter.
      if (phaseKeyObject != null) {
        // get the c_key(public) value byte array:
        byte[] publicV = ((DHPublicKey) phaseKeyObject).getValue().getByteArrayValue();

        // set the mechanism specific parameters:
        DHPkcsDeriveParameters params = new DHPkcsDeriveParameters(publicV);

        newMechanism.setParameters(params);
      }
      mechanism_ = newMechanism;

      // Cleared so that later calls reuse this mechanism until the spec changes again.
      keyAgreementSpecChanged_ = false;

    }
    return mechanism_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreement#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms()
  {
    // initialize the storage to hold the used mechanism:
    if (usedMechanisms_ == null) {

      // The shared constant is used without a clone, because the support check needs only the
      // mechanism type and not the derive parameters.
      usedMechanisms_ = new Mechanism[] { Mechanism.DH_PKCS_DERIVE };
    }

    return usedMechanisms_;
  }

}
