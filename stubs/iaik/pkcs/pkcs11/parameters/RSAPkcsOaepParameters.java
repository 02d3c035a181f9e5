// Stand-in for the IAIK PKCS#11 Wrapper's RSAPkcsOaepParameters: written from the provider's calls, the hash, mask
// generation function and label source of RSA OAEP (CK_RSA_PKCS_OAEP_PARAMS).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_RSA_PKCS_OAEP_PARAMS;

public class RSAPkcsOaepParameters implements Parameters {

  protected Mechanism hashAlgorithm_;
  protected long maskGenerationFunction_;
  protected long source_;
  protected byte[] sourceData_;

  // maskGenerationFunction: a CKG_MGF1_ constant; source: CKZ_DATA_SPECIFIED (1) with the label in sourceData
  public RSAPkcsOaepParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long source, byte[] sourceData) {
    hashAlgorithm_ = hashAlgorithm;
    maskGenerationFunction_ = maskGenerationFunction;
    source_ = source;
    sourceData_ = sourceData;
  }

  // the structure, followed in the same memory by the source data it points to
  public Memory toMemory() {
    CK_RSA_PKCS_OAEP_PARAMS params = new CK_RSA_PKCS_OAEP_PARAMS();
    int size = params.size();
    int dataLength = sourceData_ == null ? 0 : sourceData_.length;
    Memory memory = new Memory(size + dataLength);
    params.hashAlg = new NativeLong(hashAlgorithm_.getMechanismCode());
    params.mgf = new NativeLong(maskGenerationFunction_);
    params.source = new NativeLong(source_);
    params.ulSourceDataLen = new NativeLong(dataLength);
    if (dataLength > 0) {
      memory.write(size, sourceData_, 0, dataLength);
      params.pSourceData = memory.share(size);
    }
    params.write();
    memory.write(0, params.getPointer().getByteArray(0, size), 0, size);
    return memory;
  }
}
