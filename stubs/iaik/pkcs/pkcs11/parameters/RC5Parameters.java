// Stand-in for the IAIK PKCS#11 Wrapper's RC5Parameters: written from the provider's calls, the word size and rounds
// (CK_RC5_PARAMS) of RC5 mechanisms.
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;

public class RC5Parameters implements Parameters {

  protected long wordSize_;
  protected long rounds_;

  public RC5Parameters(long wordSize, long rounds) {
    wordSize_ = wordSize;
    rounds_ = rounds;
  }

  public Memory toMemory() {
    return Parameters.ulongs(wordSize_, rounds_);
  }
}
