// Stand-in for the IAIK PKCS#11 Wrapper's RC2Parameters: written from the provider's calls, the effective key bits
// (CK_RC2_PARAMS, a CK_ULONG) of RC2 mechanisms.
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;

public class RC2Parameters implements Parameters {

  protected long effectiveBits_;

  public RC2Parameters(long effectiveBits) {
    effectiveBits_ = effectiveBits;
  }

  public Memory toMemory() {
    return Parameters.ulongs(effectiveBits_);
  }
}
