// Stand-in for the IAIK PKCS#11 Wrapper's DESSecretKey: written from the provider's calls,
// a secret key of type CKK_DES (0x13).
package iaik.pkcs.pkcs11.objects;

public class DESSecretKey extends SecretKey {

  public DESSecretKey() {
    super(0x13L, false);
  }
}
