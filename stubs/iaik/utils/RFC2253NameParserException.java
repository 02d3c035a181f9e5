// Stand-in for IAIK-JCE's iaik.utils.RFC2253NameParserException: written from the provider's calls; thrown when a name has no RFC 2253 form.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
