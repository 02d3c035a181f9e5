// Stand-in for the IAIK PKCS#11 Wrapper's IDEASecretKey: written from the provider's calls,
// a secret key of type CKK_IDEA (0x1A).
package iaik.pkcs.pkcs11.objects;

public class IDEASecretKey extends SecretKey {

  public IDEASecretKey() {
    super(0x1AL, false);
  }
}
