// Stand-in for the IAIK PKCS#11 Wrapper's ECDSAPublicKey: written from the provider's calls,
// a public key of type CKK_EC (0x3).
package iaik.pkcs.pkcs11.objects;

public class ECDSAPublicKey extends PublicKey {

  public ECDSAPublicKey() {
    super(0x3L);
    add(new ByteArrayAttribute(Attribute.EC_PARAMS));
    add(new ByteArrayAttribute(Attribute.EC_POINT));
  }

  public ByteArrayAttribute getEcdsaParams() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.EC_PARAMS);
  }

  public ByteArrayAttribute getEcPoint() {
    return (ByteArrayAttribute) attributeTable_.get(Attribute.EC_POINT);
  }
}
