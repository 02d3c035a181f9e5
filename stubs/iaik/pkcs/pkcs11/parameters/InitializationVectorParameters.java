// Stand-in for the IAIK PKCS#11 Wrapper's InitializationVectorParameters: written from the provider's calls, the IV
// of a block cipher mode (the CK_BYTE array that CBC mechanisms take).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;

public class InitializationVectorParameters implements Parameters {

  protected byte[] iv_;

  public InitializationVectorParameters(byte[] iv) {
    iv_ = iv;
  }

  public Memory toMemory() {
    return Parameters.bytes(iv_);
  }
}
