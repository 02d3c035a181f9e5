// Stand-in for IAIK-JCE's iaik.x509.attr.AttributeCertificate: written from the provider's calls; BouncyCastle reads and verifies the attribute certificate.
package iaik.x509.attr;

import iaik.asn1.ASN1;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class AttributeCertificate extends Certificate {

  private final X509AttributeCertificateHolder cert;
  private final byte[] encoding;
  private final ASN1 holder;
  private final ASN1 issuer;

  public AttributeCertificate(byte[] encoding) throws CertificateException {
    super("AttributeCertificate");
    try {
      cert = new X509AttributeCertificateHolder(encoding);
      this.encoding = cert.getEncoded();
      AttributeCertificateInfo info = cert.toASN1Structure().getAcinfo();
      holder = new ASN1(info.getHolder().getEncoded(ASN1Encoding.DER));
      issuer = new ASN1(info.getIssuer().getEncoded(ASN1Encoding.DER));
    } catch (Exception e) {
      throw new CertificateException("Not an attribute certificate: " + e);
    }
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  // the Holder structure
  public ASN1 getHolder() {
    return holder;
  }

  // the AttCertIssuer structure
  public ASN1 getIssuer() {
    return issuer;
  }

  // the attributes (iaik.asn1.structures.Attribute)
  public Enumeration<Attribute> getAttributes() {
    Vector<Attribute> attributes = new Vector<Attribute>();
    for (org.bouncycastle.asn1.x509.Attribute a : cert.getAttributes()) {
      // Only the attribute type is carried over and the values are dropped, whereas IAIK-JCE's
      // attributes also hold their values.
      attributes.addElement(new Attribute(new ObjectID(a.getAttrType().getId())));
    }
    return attributes.elements();
  }

  public byte[] getEncoded() {
    return encoding.clone();
  }

  public void verify(PublicKey key) throws CertificateException, InvalidKeyException,
      SignatureException {
    verify(new JcaContentVerifierProviderBuilder(), key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      InvalidKeyException, SignatureException {
    verify(new JcaContentVerifierProviderBuilder().setProvider(sigProvider), key);
  }

  private void verify(JcaContentVerifierProviderBuilder builder, PublicKey key)
      throws InvalidKeyException, SignatureException {
    boolean valid;
    try {
      valid = cert.isSignatureValid(builder.build(key));
    } catch (org.bouncycastle.operator.OperatorCreationException e) {
      throw new InvalidKeyException(e.toString());
    } catch (org.bouncycastle.cert.CertException e) {
      throw new SignatureException(e.toString());
    }
    if (!valid) {
      throw new SignatureException("The signature of the attribute certificate is not valid.");
    }
  }

  // an attribute certificate carries no public key
  public PublicKey getPublicKey() {
    return null;
  }

  public String toString() {
    return "AttributeCertificate, serial number " + cert.getSerialNumber();
  }
}
