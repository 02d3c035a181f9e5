// Stand-in for the IAIK PKCS#11 Wrapper's KeyPair: written from the provider's calls, a public and a private key
// (objects or templates).
package iaik.pkcs.pkcs11.objects;

public class KeyPair {

  protected PublicKey publicKey_;
  protected PrivateKey privateKey_;

  public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
    publicKey_ = publicKey;
    privateKey_ = privateKey;
  }

  public PublicKey getPublicKey() {
    return publicKey_;
  }

  public PrivateKey getPrivateKey() {
    return privateKey_;
  }
}
