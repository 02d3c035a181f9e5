// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID: written from the provider's calls; OIDs from BouncyCastle, DER coding by iaik.asn1 (BouncyCastle).
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

// AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
public class AlgorithmID implements Cloneable {

  public static final AlgorithmID rsaEncryption = withNull(PKCSObjectIdentifiers.rsaEncryption);
  public static final AlgorithmID dhKeyAgreement = new AlgorithmID(
      new ObjectID(PKCSObjectIdentifiers.dhKeyAgreement.getId()));
  // digest algorithms carry NULL parameters, as in the PKCS#1 DigestInfo
  public static final AlgorithmID md2 = withNull(PKCSObjectIdentifiers.md2);
  public static final AlgorithmID md5 = withNull(PKCSObjectIdentifiers.md5);
  public static final AlgorithmID sha1 = withNull(OIWObjectIdentifiers.idSHA1);
  public static final AlgorithmID sha256 = withNull(NISTObjectIdentifiers.id_sha256);
  public static final AlgorithmID ripeMd128 = withNull(TeleTrusTObjectIdentifiers.ripemd128);
  public static final AlgorithmID ripeMd160 = withNull(TeleTrusTObjectIdentifiers.ripemd160);

  private ObjectID algorithm;
  private ASN1Object parameter;

  public AlgorithmID(ObjectID algorithm) {
    if (algorithm == null) {
      throw new NullPointerException("Argument \"algorithm\" must not be null.");
    }
    this.algorithm = algorithm;
  }

  // from a decoded AlgorithmIdentifier SEQUENCE
  public AlgorithmID(ASN1Object algorithmID) throws CodingException {
    if (algorithmID == null || !algorithmID.isA(ASN.SEQUENCE)
        || algorithmID.countComponents() < 1 || algorithmID.countComponents() > 2
        || !(algorithmID.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("Not an AlgorithmIdentifier.");
    }
    algorithm = (ObjectID) algorithmID.getComponentAt(0);
    if (algorithmID.countComponents() == 2) {
      parameter = algorithmID.getComponentAt(1);
    }
  }

  private static AlgorithmID withNull(ASN1ObjectIdentifier oid) {
    AlgorithmID id = new AlgorithmID(new ObjectID(oid.getId()));
    try {
      id.parameter = DerCoder.decode(DERNull.INSTANCE.getEncoded());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
    return id;
  }

  // null if absent
  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (parameter != null) {
      seq.addComponent(parameter);
    }
    return seq;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
