// Stand-in for the IAIK PKCS#11 Wrapper's DHPkcsDeriveParameters: written from the provider's calls, the other
// party's public value that CKM_DH_PKCS_DERIVE takes as its parameter.
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;

public class DHPkcsDeriveParameters implements Parameters {

  protected byte[] publicValue_;

  public DHPkcsDeriveParameters(byte[] publicValue) {
    publicValue_ = publicValue;
  }

  public Memory toMemory() {
    return Parameters.bytes(publicValue_);
  }
}
