// Stand-in for IAIK-JCE's iaik.asn1.CodingException: written from the provider's calls; thrown when DER coding fails.
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
