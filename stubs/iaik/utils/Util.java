// Stand-in for IAIK-JCE's iaik.utils.Util: written from the provider's calls (TokenKeyStoreSpi); the JDK reads the certificates and names.
package iaik.utils;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

public class Util {

  private Util() {
  }

  // the same chain as iaik.x509.X509Certificate objects; null for null
  public static X509Certificate[] convertCertificateChain(Certificate[] certificates)
      throws CertificateException {
    if (certificates == null) {
      return null;
    }
    X509Certificate[] converted = new X509Certificate[certificates.length];
    for (int i = 0; i < certificates.length; i++) {
      converted[i] = (certificates[i] instanceof X509Certificate)
          ? (X509Certificate) certificates[i] : new X509Certificate(certificates[i].getEncoded());
    }
    return converted;
  }

  // orders the certificates from the user certificate up to the root (root first if rootFirst);
  // null if they do not form one single chain
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certificates,
      boolean rootFirst) {
    if (certificates == null || certificates.length == 0) {
      return null;
    }
    int n = certificates.length;
    int[] issuerIndex = new int[n];
    boolean[] isIssuer = new boolean[n];
    for (int i = 0; i < n; i++) {
      issuerIndex[i] = -1;
      for (int j = 0; j < n; j++) {
        if (j != i && issues(certificates[j], certificates[i])) {
          if (issuerIndex[i] != -1) {
            return null; // two candidate issuers: no single chain
          }
          issuerIndex[i] = j;
          isIssuer[j] = true;
        }
      }
    }
    int user = -1;
    for (int i = 0; i < n; i++) {
      if (!isIssuer[i]) {
        if (user != -1) {
          return null; // more than one end of a chain
        }
        user = i;
      }
    }
    if (user == -1) {
      return null; // a loop
    }
    X509Certificate[] chain = new X509Certificate[n];
    int count = 0;
    for (int i = user; i != -1 && count < n; i = issuerIndex[i]) {
      chain[count++] = certificates[i];
    }
    if (count != n) {
      return null;
    }
    if (rootFirst) {
      for (int i = 0; i < n / 2; i++) {
        X509Certificate t = chain[i];
        chain[i] = chain[n - 1 - i];
        chain[n - 1 - i] = t;
      }
    }
    return chain;
  }

  // true if issuer's subject is cert's issuer and the key identifiers, where present, agree
  private static boolean issues(X509Certificate issuer, X509Certificate cert) {
    if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
        || issuer.equals(cert)) {
      return false;
    }
    try {
      AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
      SubjectKeyIdentifier ski = (SubjectKeyIdentifier) issuer.getExtension(SubjectKeyIdentifier.oid);
      return aki == null || ski == null || aki.getKeyIdentifier() == null
          || Arrays.equals(aki.getKeyIdentifier(), ski.get());
    } catch (iaik.x509.X509ExtensionInitException e) {
      return true; // unreadable key identifiers: the names decide
    }
  }
}
