// Stand-in for IAIK-JCE's iaik.x509.X509Certificate: written from the provider's calls; the JDK reads the certificate, BouncyCastle the extensions.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import org.bouncycastle.asn1.ASN1OctetString;

public class X509Certificate extends java.security.cert.X509Certificate {

  private final java.security.cert.X509Certificate cert;
  private final byte[] encoding;
  private final Name subject;
  private final Name issuer;

  public X509Certificate(byte[] encoding) throws CertificateException {
    this(parse(new ByteArrayInputStream(encoding)));
  }

  // reads one DER or PEM certificate from the stream
  public X509Certificate(InputStream in) throws IOException, CertificateException {
    this(parse(in));
  }

  private X509Certificate(java.security.cert.X509Certificate cert) throws CertificateException {
    this.cert = cert;
    this.encoding = cert.getEncoded();
    this.subject = new Name(cert.getSubjectX500Principal().getEncoded());
    this.issuer = new Name(cert.getIssuerX500Principal().getEncoded());
  }

  private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
    return (java.security.cert.X509Certificate)
        CertificateFactory.getInstance("X.509").generateCertificate(in);
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(encoding);
  }

  // KeyUsage, BasicConstraints, SubjectKeyIdentifier or AuthorityKeyIdentifier; null if absent
  public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
    String id = (String) oid.getValue();
    byte[] extension = cert.getExtensionValue(id);
    if (extension == null) {
      return null;
    }
    try {
      byte[] value = ASN1OctetString.getInstance(extension).getOctets();
      // Only these four extension types become objects here, and any other extension in the
      // certificate throws. IAIK-JCE instead returns an extension object for other types too.
      if (id.equals(KeyUsage.oid.getValue())) {
        boolean[] bits = cert.getKeyUsage();
        int keyUsage = 0;
        for (int i = 0; i < bits.length && i < 31; i++) {
          keyUsage |= bits[i] ? (1 << i) : 0;
        }
        return new KeyUsage(keyUsage);
      } else if (id.equals(BasicConstraints.oid.getValue())) {
        return new BasicConstraints(
            org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value).isCA());
      } else if (id.equals(SubjectKeyIdentifier.oid.getValue())) {
        return new SubjectKeyIdentifier(
            org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value).getKeyIdentifier());
      } else if (id.equals(AuthorityKeyIdentifier.oid.getValue())) {
        ASN1OctetString keyId = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value)
            .getKeyIdentifierObject();
        return new AuthorityKeyIdentifier((keyId != null) ? keyId.getOctets() : null);
      }
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Extension " + id + " could not be read: " + e);
    }
    throw new X509ExtensionInitException("Extension " + id + " is not supported.");
  }

  // the rest is the JDK's certificate

  public Principal getSubjectDN() {
    return subject;
  }

  public Principal getIssuerDN() {
    return issuer;
  }

  public byte[] getEncoded() {
    return encoding.clone();
  }

  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date)
      throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public String toString() {
    return cert.toString();
  }
}
