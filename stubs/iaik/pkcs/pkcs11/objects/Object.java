// Stand-in for the IAIK PKCS#11 Wrapper's Object: written from the provider's calls, a PKCS#11 object (or a template
// for one) as a table of attributes; objects read from the token also carry their handle.
package iaik.pkcs.pkcs11.objects;

import java.util.LinkedHashMap;
import java.util.Map;

public class Object implements Cloneable {

  // the object classes (CKO_)
  public interface ObjectClass {
    Long DATA = 0x0L;
    Long CERTIFICATE = 0x1L;
    Long PUBLIC_KEY = 0x2L;
    Long PRIVATE_KEY = 0x3L;
    Long SECRET_KEY = 0x4L;
  }

  protected Map<Long, Attribute> attributeTable_ = new LinkedHashMap<Long, Attribute>();
  protected long objectHandle_ = -1L;

  public Object() {
    add(new LongAttribute(Attribute.CLASS));
  }

  // adds the (not yet present) attribute of a subclass to the table
  protected void add(Attribute attribute) {
    attributeTable_.put(attribute.getType(), attribute);
  }

  // sets the CLASS and the KEY_TYPE or CERTIFICATE_TYPE attribute of a new object
  protected void setLong(Long type, Long value) {
    ((LongAttribute) attributeTable_.get(type)).setLongValue(value);
  }

  public LongAttribute getObjectClass() {
    return (LongAttribute) attributeTable_.get(Attribute.CLASS);
  }

  // the attributes of this object by their type (Long)
  public Map<Long, Attribute> getAttributeTable() {
    return attributeTable_;
  }

  // the handle of the token object, -1 for a template
  public long getObjectHandle() {
    return objectHandle_;
  }

  public void setObjectHandle(long objectHandle) {
    objectHandle_ = objectHandle;
  }

  public static String getObjectClassName(Long objectClass) {
    switch (objectClass == null ? -1 : objectClass.intValue()) {
      case 0: return "Data";
      case 1: return "Certificate";
      case 2: return "Public Key";
      case 3: return "Private Key";
      case 4: return "Secret Key";
      default: return "Object class 0x" + Long.toHexString(objectClass == null ? -1L : objectClass.longValue());
    }
  }

  // a new object of the class that fits a token object's CKO_ class and its CKK_ key or CKC_ certificate type
  public static Object getInstance(long objectClass, long type) {
    // This stub only builds an empty object for the given class and type. IAIK's getInstance
    // instead takes a session and an object handle and reads the attributes from the token.
    int t = (int) type;
    if (objectClass == ObjectClass.DATA) {
      return new Storage(ObjectClass.DATA);
    } else if (objectClass == ObjectClass.CERTIFICATE) {
      return t == 0 ? new X509PublicKeyCertificate() : t == 1 ? new X509AttributeCertificate() : new Certificate(null);
    } else if (objectClass == ObjectClass.PUBLIC_KEY) {
      switch (t) {
        case 0x0: return new RSAPublicKey();
        case 0x1: return new DSAPublicKey();
        case 0x2: return new DHPublicKey();
        case 0x3: return new ECDSAPublicKey();
        case 0x4: return new X942DHPublicKey();
        case 0x5: return new KEAPublicKey();
        default: return new PublicKey();
      }
    } else if (objectClass == ObjectClass.PRIVATE_KEY) {
      switch (t) {
        case 0x0: return new RSAPrivateKey();
        case 0x1: return new DSAPrivateKey();
        case 0x2: return new DHPrivateKey();
        case 0x3: return new ECDSAPrivateKey();
        case 0x4: return new X942DHPrivateKey();
        case 0x5: return new KEAPrivateKey();
        default: return new PrivateKey();
      }
    } else if (objectClass == ObjectClass.SECRET_KEY) {
      switch (t) {
        case 0x10: return new GenericSecretKey();
        case 0x11: return new RC2SecretKey();
        case 0x12: return new RC4SecretKey();
        case 0x13: return new DESSecretKey();
        case 0x14: return new DES2SecretKey();
        case 0x15: return new DES3SecretKey();
        case 0x16: return new CASTSecretKey();
        case 0x17: return new CAST3SecretKey();
        case 0x18: return new CAST128SecretKey();
        case 0x19: return new RC5SecretKey();
        case 0x1A: return new IDEASecretKey();
        case 0x1F: return new AESSecretKey();
        case 0x20: return new BlowfishSecretKey();
        case 0x21: return new TwofishSecretKey();
        default: return new SecretKey();
      }
    }
    Object object = new Object();
    object.setLong(Attribute.CLASS, Long.valueOf(objectClass));
    return object;
  }

  // a deep copy: the attributes are copied too
  public java.lang.Object clone() {
    try {
      Object clone = (Object) super.clone();
      clone.attributeTable_ = new LinkedHashMap<Long, Attribute>();
      for (Attribute attribute : attributeTable_.values()) {
        clone.add((Attribute) attribute.clone());
      }
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  // token objects are equal if they have the same handle, templates if they have the same attributes
  public boolean equals(java.lang.Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Object) || other.getClass() != getClass()) {
      return false;
    }
    Object object = (Object) other;
    return objectHandle_ == object.objectHandle_
        && (objectHandle_ != -1L || attributeTable_.equals(object.attributeTable_));
  }

  public int hashCode() {
    return objectHandle_ != -1L ? Long.hashCode(objectHandle_) : attributeTable_.hashCode();
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder(getClass().getSimpleName());
    if (objectHandle_ != -1L) {
      buffer.append(" (handle ").append(objectHandle_).append(')');
    }
    for (Attribute attribute : attributeTable_.values()) {
      if (attribute.isPresent()) {
        buffer.append(", CKA 0x").append(Long.toHexString(attribute.getType())).append('=').append(attribute);
      }
    }
    return buffer.toString();
  }
}
