// Stand-in for IAIK-JCE's iaik.pkcs.pkcs7.DigestInfo: written from the provider's calls; DER coding by iaik.asn1 (BouncyCastle).
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

// DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }
public class DigestInfo {

  private final AlgorithmID digestAlgorithm;
  private final byte[] digest;

  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    if (digestAlgorithm == null || digest == null) {
      throw new NullPointerException("Arguments must not be null.");
    }
    this.digestAlgorithm = digestAlgorithm;
    this.digest = digest.clone();
  }

  // the DER encoding
  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest));
    return DerCoder.encode(seq);
  }
}
