// Stand-in for the IAIK PKCS#11 Wrapper's X942DHPrivateKey: written from the provider's calls,
// a private key of type CKK_X9_42_DH (0x4).
package iaik.pkcs.pkcs11.objects;

public class X942DHPrivateKey extends PrivateKey {

  public X942DHPrivateKey() {
    super(0x4L);
    add(new ByteArrayAttribute(Attribute.PRIME));
    add(new ByteArrayAttribute(Attribute.BASE));
    add(new ByteArrayAttribute(Attribute.SUBPRIME));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }
}
