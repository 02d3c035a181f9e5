// Stand-in for the IAIK PKCS#11 Wrapper's Mechanism: written from the provider's calls, a PKCS#11 mechanism (its
// CKM_ code, from the standard's pkcs11.h) with optional parameters. Equal by mechanism code (a map and set key).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Mechanism implements Cloneable {

  public static final Mechanism AES_CBC = new Mechanism(0x1082L);
  public static final Mechanism AES_CBC_PAD = new Mechanism(0x1085L);
  public static final Mechanism AES_ECB = new Mechanism(0x1081L);
  public static final Mechanism AES_KEY_GEN = new Mechanism(0x1080L);
  public static final Mechanism AES_MAC = new Mechanism(0x1083L);
  public static final Mechanism CAST128_CBC = new Mechanism(0x322L);
  public static final Mechanism CAST128_CBC_PAD = new Mechanism(0x325L);
  public static final Mechanism CAST128_ECB = new Mechanism(0x321L);
  public static final Mechanism CAST128_KEY_GEN = new Mechanism(0x320L);
  public static final Mechanism CAST128_MAC = new Mechanism(0x323L);
  public static final Mechanism CAST3_CBC = new Mechanism(0x312L);
  public static final Mechanism CAST3_CBC_PAD = new Mechanism(0x315L);
  public static final Mechanism CAST3_ECB = new Mechanism(0x311L);
  public static final Mechanism CAST3_KEY_GEN = new Mechanism(0x310L);
  public static final Mechanism CAST3_MAC = new Mechanism(0x313L);
  public static final Mechanism CAST_CBC = new Mechanism(0x302L);
  public static final Mechanism CAST_CBC_PAD = new Mechanism(0x305L);
  public static final Mechanism CAST_ECB = new Mechanism(0x301L);
  public static final Mechanism CAST_KEY_GEN = new Mechanism(0x300L);
  public static final Mechanism CAST_MAC = new Mechanism(0x303L);
  public static final Mechanism DES2_KEY_GEN = new Mechanism(0x130L);
  public static final Mechanism DES3_KEY_GEN = new Mechanism(0x131L);
  public static final Mechanism DES3_MAC = new Mechanism(0x134L);
  public static final Mechanism DES_KEY_GEN = new Mechanism(0x120L);
  public static final Mechanism DES_MAC = new Mechanism(0x123L);
  public static final Mechanism DH_PKCS_DERIVE = new Mechanism(0x21L);
  public static final Mechanism DH_PKCS_KEY_PAIR_GEN = new Mechanism(0x20L);
  public static final Mechanism DSA = new Mechanism(0x11L);
  public static final Mechanism DSA_KEY_PAIR_GEN = new Mechanism(0x10L);
  public static final Mechanism DSA_SHA1 = new Mechanism(0x12L);
  public static final Mechanism ECDH1_COFACTOR_DERIVE = new Mechanism(0x1051L);
  public static final Mechanism ECDH1_DERIVE = new Mechanism(0x1050L);
  public static final Mechanism ECDSA = new Mechanism(0x1041L);
  public static final Mechanism ECDSA_KEY_PAIR_GEN = new Mechanism(0x1040L);
  public static final Mechanism ECDSA_SHA1 = new Mechanism(0x1042L);
  public static final Mechanism ECMQV_DERIVE = new Mechanism(0x1052L);
  public static final Mechanism GENERIC_SECRET_KEY_GEN = new Mechanism(0x350L);
  public static final Mechanism IDEA_KEY_GEN = new Mechanism(0x340L);
  public static final Mechanism IDEA_MAC = new Mechanism(0x343L);
  public static final Mechanism KEA_KEY_DERIVE = new Mechanism(0x1011L);
  public static final Mechanism KEA_KEY_PAIR_GEN = new Mechanism(0x1010L);
  public static final Mechanism MD2 = new Mechanism(0x200L);
  public static final Mechanism MD2_HMAC = new Mechanism(0x201L);
  public static final Mechanism MD2_KEY_DERIVATION = new Mechanism(0x391L);
  public static final Mechanism MD2_RSA_PKCS = new Mechanism(4L);
  public static final Mechanism MD5 = new Mechanism(0x210L);
  public static final Mechanism MD5_HMAC = new Mechanism(0x211L);
  public static final Mechanism MD5_KEY_DERIVATION = new Mechanism(0x390L);
  public static final Mechanism MD5_RSA_PKCS = new Mechanism(5L);
  public static final Mechanism RC2_KEY_GEN = new Mechanism(0x100L);
  public static final Mechanism RC2_MAC = new Mechanism(0x103L);
  public static final Mechanism RC4_KEY_GEN = new Mechanism(0x110L);
  public static final Mechanism RC5_KEY_GEN = new Mechanism(0x330L);
  public static final Mechanism RC5_MAC = new Mechanism(0x333L);
  public static final Mechanism RIPEMD128 = new Mechanism(0x230L);
  public static final Mechanism RIPEMD128_HMAC = new Mechanism(0x231L);
  public static final Mechanism RIPEMD128_RSA_PKCS = new Mechanism(7L);
  public static final Mechanism RIPEMD160 = new Mechanism(0x240L);
  public static final Mechanism RIPEMD160_HMAC = new Mechanism(0x241L);
  public static final Mechanism RIPEMD160_RSA_PKCS = new Mechanism(8L);
  public static final Mechanism RSA_9796 = new Mechanism(2L);
  public static final Mechanism RSA_PKCS = new Mechanism(1L);
  public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(0L);
  public static final Mechanism RSA_PKCS_OAEP = new Mechanism(9L);
  public static final Mechanism RSA_PKCS_PSS = new Mechanism(0xdL);
  public static final Mechanism RSA_X9_31 = new Mechanism(0xbL);
  public static final Mechanism RSA_X9_31_KEY_PAIR_GEN = new Mechanism(0xaL);
  public static final Mechanism RSA_X_509 = new Mechanism(3L);
  public static final Mechanism SHA1_KEY_DERIVATION = new Mechanism(0x392L);
  public static final Mechanism SHA1_RSA_PKCS = new Mechanism(6L);
  public static final Mechanism SHA256 = new Mechanism(0x250L);
  public static final Mechanism SHA256_HMAC = new Mechanism(0x251L);
  public static final Mechanism SHA256_KEY_DERIVATION = new Mechanism(0x393L);
  public static final Mechanism SHA384 = new Mechanism(0x260L);
  public static final Mechanism SHA384_HMAC = new Mechanism(0x261L);
  public static final Mechanism SHA384_KEY_DERIVATION = new Mechanism(0x394L);
  public static final Mechanism SHA512 = new Mechanism(0x270L);
  public static final Mechanism SHA512_HMAC = new Mechanism(0x271L);
  public static final Mechanism SHA512_KEY_DERIVATION = new Mechanism(0x395L);
  public static final Mechanism SHA_1 = new Mechanism(0x220L);
  public static final Mechanism SHA_1_HMAC = new Mechanism(0x221L);
  public static final Mechanism X9_42_DH_KEY_PAIR_GEN = new Mechanism(0x30L);

  protected long pkcs11MechanismCode_;
  protected Parameters parameters_;

  Mechanism(long pkcs11MechanismCode) {
    pkcs11MechanismCode_ = pkcs11MechanismCode;
  }

  // the CKM_ code
  public long getMechanismCode() {
    return pkcs11MechanismCode_;
  }

  public Parameters getParameters() {
    return parameters_;
  }

  public void setParameters(Parameters parameters) {
    parameters_ = parameters;
  }

  // true for the message digest mechanisms (MD2, MD5, SHA-1, SHA-2, RIPEMD)
  public boolean isDigestMechanism() {
    long code = pkcs11MechanismCode_;
    return code == MD2.pkcs11MechanismCode_ || code == MD5.pkcs11MechanismCode_ || code == SHA_1.pkcs11MechanismCode_
        || code == RIPEMD128.pkcs11MechanismCode_ || code == RIPEMD160.pkcs11MechanismCode_
        || code == SHA256.pkcs11MechanismCode_ || code == 0x255L || code == SHA384.pkcs11MechanismCode_
        || code == SHA512.pkcs11MechanismCode_;
  }

  // a copy with the same code and parameters, which may then be changed
  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof Mechanism && ((Mechanism) other).pkcs11MechanismCode_ == pkcs11MechanismCode_;
  }

  public int hashCode() {
    return Long.hashCode(pkcs11MechanismCode_);
  }

  // the name of the constant for this code, or its hex value
  public String toString() {
    for (Field field : Mechanism.class.getFields()) {
      try {
        if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Mechanism
            && ((Mechanism) field.get(null)).pkcs11MechanismCode_ == pkcs11MechanismCode_) {
          return field.getName();
        }
      } catch (IllegalAccessException ex) {
        // public constants are always readable
      }
    }
    return "0x" + Long.toHexString(pkcs11MechanismCode_);
  }
}
