// Stand-in for the IAIK PKCS#11 Wrapper's DES3SecretKey: written from the provider's calls,
// a secret key of type CKK_DES3 (0x15).
package iaik.pkcs.pkcs11.objects;

public class DES3SecretKey extends SecretKey {

  public DES3SecretKey() {
    super(0x15L, false);
  }
}
