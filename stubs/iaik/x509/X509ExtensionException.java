// Stand-in for IAIK-JCE's iaik.x509.X509ExtensionException: written from the provider's calls (caught as a GeneralSecurityException); thrown when an extension can't be processed.
package iaik.x509;

import java.security.GeneralSecurityException;

public class X509ExtensionException extends GeneralSecurityException {

  public X509ExtensionException(String message) {
    super(message);
  }
}
