// Stand-in for IAIK-JCE's iaik.x509.X509ExtensionInitException: written from the provider's calls; thrown when an extension can't be read from its encoding.
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

  public X509ExtensionInitException(String message) {
    super(message);
  }
}
