// Stand-in for the IAIK PKCS#11 Wrapper's ECDSAPrivateKey: written from the provider's calls,
// a private key of type CKK_EC (0x3).
package iaik.pkcs.pkcs11.objects;

public class ECDSAPrivateKey extends PrivateKey {

  public ECDSAPrivateKey() {
    super(0x3L);
    add(new ByteArrayAttribute(Attribute.EC_PARAMS));
    add(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getEcdsaParams() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.EC_PARAMS);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.VALUE);
  }
}
