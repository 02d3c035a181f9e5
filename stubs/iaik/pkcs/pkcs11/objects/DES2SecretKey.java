// Stand-in for the IAIK PKCS#11 Wrapper's DES2SecretKey: written from the provider's calls,
// a secret key of type CKK_DES2 (0x14).
package iaik.pkcs.pkcs11.objects;

public class DES2SecretKey extends SecretKey {

  public DES2SecretKey() {
    super(0x14L, false);
  }
}
