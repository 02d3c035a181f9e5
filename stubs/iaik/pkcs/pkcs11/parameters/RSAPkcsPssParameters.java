// Stand-in for the IAIK PKCS#11 Wrapper's RSAPkcsPssParameters: written from the provider's calls, the hash, mask
// generation function and salt length of RSA PSS (CK_RSA_PKCS_PSS_PARAMS).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.Mechanism;

public class RSAPkcsPssParameters implements Parameters {

  protected Mechanism hashAlgorithm_;
  protected long maskGenerationFunction_;
  protected long saltLength_;

  // maskGenerationFunction: a CKG_MGF1_ constant
  public RSAPkcsPssParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long saltLength) {
    hashAlgorithm_ = hashAlgorithm;
    maskGenerationFunction_ = maskGenerationFunction;
    saltLength_ = saltLength;
  }

  public Memory toMemory() {
    return Parameters.ulongs(hashAlgorithm_.getMechanismCode(), maskGenerationFunction_, saltLength_);
  }
}
