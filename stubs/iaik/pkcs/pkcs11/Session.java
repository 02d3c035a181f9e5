// Stand-in for the IAIK PKCS#11 Wrapper's Session: written from the provider's calls, it hands each call to the
// PKCS#11 library's C_ functions through JNA. Objects that the token gives back are read into the object class
// of their CKO_ class and key or certificate type. Sessions are equal by handle (the provider keeps them in maps).
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Session {

  protected Token token_;
  protected long sessionHandle_;
  protected PKCS11 pkcs11_;
  protected NativeLong handle_;

  Session(Token token, long sessionHandle) {
    token_ = token;
    sessionHandle_ = sessionHandle;
    pkcs11_ = token.pkcs11();
    handle_ = new NativeLong(sessionHandle);
  }

  public Token getToken() {
    return token_;
  }

  public void closeSession() throws TokenException {
    PKCS11.check(pkcs11_.C_CloseSession(handle_));
  }

  public SessionInfo getSessionInfo() throws TokenException {
    PKCS11.CK_SESSION_INFO info = new PKCS11.CK_SESSION_INFO();
    PKCS11.check(pkcs11_.C_GetSessionInfo(handle_, info));
    return new SessionInfo(info);
  }

  // C_Login; userType is a CKU_ value, the PIN goes to the token UTF-8 encoded
  public void login(long userType, char[] pin) throws TokenException {
    byte[] pinBytes = utf8(pin);
    PKCS11.check(pkcs11_.C_Login(handle_, new NativeLong(userType), pinBytes, length(pinBytes)));
  }

  public void logout() throws TokenException {
    PKCS11.check(pkcs11_.C_Logout(handle_));
  }

  public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
    byte[] oldBytes = utf8(oldPin);
    byte[] newBytes = utf8(newPin);
    PKCS11.check(pkcs11_.C_SetPIN(handle_, oldBytes, length(oldBytes), newBytes, length(newBytes)));
  }

  // objects

  public Object createObject(Object template) throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    NativeLongByReference object = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_CreateObject(handle_, pointer(attributes), count(attributes), object));
    Reference.reachabilityFence(attributes);
    return readObject(object.getValue().longValue());
  }

  public Object copyObject(Object object, Object template) throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    NativeLongByReference copy = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_CopyObject(handle_, handle(object), pointer(attributes), count(attributes), copy));
    Reference.reachabilityFence(attributes);
    return readObject(copy.getValue().longValue());
  }

  public void destroyObject(Object object) throws TokenException {
    PKCS11.check(pkcs11_.C_DestroyObject(handle_, handle(object)));
  }

  // C_SetAttributeValue with the present attributes of the template
  public void setAttributeValues(Object object, Object template) throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    PKCS11.check(pkcs11_.C_SetAttributeValue(handle_, handle(object), pointer(attributes), count(attributes)));
    Reference.reachabilityFence(attributes);
  }

  // starts a search for objects matching the present attributes of the template (all objects for null)
  public void findObjectsInit(Object template) throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    PKCS11.check(pkcs11_.C_FindObjectsInit(handle_, pointer(attributes), count(attributes)));
    Reference.reachabilityFence(attributes);
  }

  // up to maxObjectCount further objects found, none at the end of the search
  public Object[] findObjects(int maxObjectCount) throws TokenException {
    Memory handles = new Memory((long) Math.max(1, maxObjectCount) * NativeLong.SIZE);
    NativeLongByReference count = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_FindObjects(handle_, handles, new NativeLong(maxObjectCount), count));
    Object[] objects = new Object[(int) count.getValue().longValue()];
    for (int i = 0; i < objects.length; i++) {
      objects[i] = readObject(handles.getNativeLong((long) i * NativeLong.SIZE).longValue());
    }
    return objects;
  }

  public void findObjectsFinal() throws TokenException {
    PKCS11.check(pkcs11_.C_FindObjectsFinal(handle_));
  }

  // encryption and decryption

  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    PKCS11.check(pkcs11_.C_EncryptInit(handle_, mechanism(mechanism), handle(key)));
  }

  public byte[] encrypt(byte[] data) throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_Encrypt(handle_, data, length(data), out, length));
  }

  public byte[] encryptUpdate(byte[] part) throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_EncryptUpdate(handle_, part, length(part), out, length));
  }

  public byte[] encryptFinal() throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_EncryptFinal(handle_, out, length));
  }

  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    PKCS11.check(pkcs11_.C_DecryptInit(handle_, mechanism(mechanism), handle(key)));
  }

  public byte[] decrypt(byte[] data) throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_Decrypt(handle_, data, length(data), out, length));
  }

  public byte[] decryptUpdate(byte[] part) throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_DecryptUpdate(handle_, part, length(part), out, length));
  }

  public byte[] decryptFinal() throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_DecryptFinal(handle_, out, length));
  }

  // digests

  public void digestInit(Mechanism mechanism) throws TokenException {
    PKCS11.check(pkcs11_.C_DigestInit(handle_, mechanism(mechanism)));
  }

  public void digestUpdate(byte[] part) throws TokenException {
    PKCS11.check(pkcs11_.C_DigestUpdate(handle_, part, length(part)));
  }

  public byte[] digestFinal() throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_DigestFinal(handle_, out, length));
  }

  // signatures and MACs

  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    PKCS11.check(pkcs11_.C_SignInit(handle_, mechanism(mechanism), handle(key)));
  }

  public byte[] sign(byte[] data) throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_Sign(handle_, data, length(data), out, length));
  }

  public void signUpdate(byte[] part) throws TokenException {
    PKCS11.check(pkcs11_.C_SignUpdate(handle_, part, length(part)));
  }

  public byte[] signFinal() throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_SignFinal(handle_, out, length));
  }

  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    PKCS11.check(pkcs11_.C_VerifyInit(handle_, mechanism(mechanism), handle(key)));
  }

  // an invalid signature gives a PKCS11Exception with CKR_SIGNATURE_INVALID
  public void verify(byte[] data, byte[] signature) throws TokenException {
    PKCS11.check(pkcs11_.C_Verify(handle_, data, length(data), signature, length(signature)));
  }

  public void verifyUpdate(byte[] part) throws TokenException {
    PKCS11.check(pkcs11_.C_VerifyUpdate(handle_, part, length(part)));
  }

  public void verifyFinal(byte[] signature) throws TokenException {
    PKCS11.check(pkcs11_.C_VerifyFinal(handle_, signature, length(signature)));
  }

  public void verifyRecoverInit(Mechanism mechanism, Key key) throws TokenException {
    PKCS11.check(pkcs11_.C_VerifyRecoverInit(handle_, mechanism(mechanism), handle(key)));
  }

  public byte[] verifyRecover(byte[] signature) throws TokenException {
    return PKCS11.output((out, length) -> pkcs11_.C_VerifyRecover(handle_, signature, length(signature), out, length));
  }

  // keys

  public Object generateKey(Mechanism mechanism, Object template) throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    NativeLongByReference key = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_GenerateKey(handle_, mechanism(mechanism), pointer(attributes), count(attributes), key));
    Reference.reachabilityFence(attributes);
    return readObject(key.getValue().longValue());
  }

  public KeyPair generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
      throws TokenException {
    CK_ATTRIBUTE[] publicAttributes = template(publicKeyTemplate);
    CK_ATTRIBUTE[] privateAttributes = template(privateKeyTemplate);
    NativeLongByReference publicKey = new NativeLongByReference();
    NativeLongByReference privateKey = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_GenerateKeyPair(handle_, mechanism(mechanism), pointer(publicAttributes),
        count(publicAttributes), pointer(privateAttributes), count(privateAttributes), publicKey, privateKey));
    Reference.reachabilityFence(publicAttributes);
    Reference.reachabilityFence(privateAttributes);
    return new KeyPair((PublicKey) readObject(publicKey.getValue().longValue()),
        (PrivateKey) readObject(privateKey.getValue().longValue()));
  }

  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    CK_MECHANISM ckMechanism = mechanism(mechanism);
    return PKCS11.output((out, length) -> pkcs11_.C_WrapKey(handle_, ckMechanism, handle(wrappingKey), handle(key),
        out, length));
  }

  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, Object template)
      throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    NativeLongByReference key = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_UnwrapKey(handle_, mechanism(mechanism), handle(unwrappingKey), wrappedKey,
        length(wrappedKey), pointer(attributes), count(attributes), key));
    Reference.reachabilityFence(attributes);
    return (Key) readObject(key.getValue().longValue());
  }

  public Key deriveKey(Mechanism mechanism, Key baseKey, Object template) throws TokenException {
    CK_ATTRIBUTE[] attributes = template(template);
    NativeLongByReference key = new NativeLongByReference();
    PKCS11.check(pkcs11_.C_DeriveKey(handle_, mechanism(mechanism), handle(baseKey), pointer(attributes),
        count(attributes), key));
    Reference.reachabilityFence(attributes);
    return (Key) readObject(key.getValue().longValue());
  }

  // random numbers

  public void seedRandom(byte[] seed) throws TokenException {
    PKCS11.check(pkcs11_.C_SeedRandom(handle_, seed, length(seed)));
  }

  /**
   * Zero bytes return an empty array without calling C_GenerateRandom; the wrapper's Session calls
   * it regardless.
   */
  public byte[] generateRandom(int numberOfBytesToGenerate) throws TokenException {
    byte[] random = new byte[numberOfBytesToGenerate];
    if (numberOfBytesToGenerate > 0) {
      PKCS11.check(pkcs11_.C_GenerateRandom(handle_, random, new NativeLong(numberOfBytesToGenerate)));
    }
    return random;
  }

  public boolean equals(java.lang.Object other) {
    return other instanceof Session && ((Session) other).sessionHandle_ == sessionHandle_
        && ((Session) other).token_.equals(token_);
  }

  public int hashCode() {
    return Long.hashCode(sessionHandle_);
  }

  // helpers

  protected static byte[] utf8(char[] chars) {
    return chars == null ? null : new String(chars).getBytes(StandardCharsets.UTF_8);
  }

  protected static NativeLong length(byte[] bytes) {
    return new NativeLong(bytes == null ? 0 : bytes.length);
  }

  protected static NativeLong handle(Object object) {
    return new NativeLong(object.getObjectHandle());
  }

  protected static CK_MECHANISM mechanism(Mechanism mechanism) {
    return new CK_MECHANISM(mechanism.getMechanismCode(),
        mechanism.getParameters() == null ? null : mechanism.getParameters().toMemory());
  }

  protected static Pointer pointer(CK_ATTRIBUTE[] attributes) {
    return attributes == null ? null : attributes[0].getPointer();
  }

  protected static NativeLong count(CK_ATTRIBUTE[] attributes) {
    return new NativeLong(attributes == null ? 0 : attributes.length);
  }

  // the CK_ATTRIBUTE array of the present attributes with a known value (null if there are none)
  protected static CK_ATTRIBUTE[] template(Object template) {
    List<Attribute> present = new ArrayList<Attribute>();
    if (template != null) {
      for (Attribute attribute : template.getAttributeTable().values()) {
        if (attribute.isPresent() && !attribute.isSensitive()) {
          present.add(attribute);
        }
      }
    }
    if (present.isEmpty()) {
      return null;
    }
    CK_ATTRIBUTE[] attributes = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(present.size());
    for (int i = 0; i < attributes.length; i++) {
      byte[] value = present.get(i).encode();
      attributes[i].type = new NativeLong(present.get(i).getType().longValue());
      if (value != null && value.length > 0) {
        Memory memory = new Memory(value.length);
        memory.write(0, value, 0, value.length);
        attributes[i].pValue = memory;
      }
      attributes[i].ulValueLen = length(value);
      attributes[i].write();
    }
    return attributes;
  }

  // the token object with this handle, as an object of the class that fits its CKO_ class and type
  protected Object readObject(long objectHandle) throws TokenException {
    LongAttribute objectClass = new LongAttribute(Attribute.CLASS);
    LongAttribute type = new LongAttribute(Attribute.KEY_TYPE);
    readAttributes(objectHandle, List.of(objectClass));
    long classCode = objectClass.getLongValue() == null ? -1L : objectClass.getLongValue().longValue();
    if (classCode == Object.ObjectClass.CERTIFICATE) {
      type = new LongAttribute(Attribute.CERTIFICATE_TYPE);
    }
    if (classCode >= Object.ObjectClass.CERTIFICATE && classCode <= Object.ObjectClass.SECRET_KEY) {
      readAttributes(objectHandle, List.of(type));
    }
    long typeCode = type.getLongValue() == null ? -1L : type.getLongValue().longValue();
    Object object = Object.getInstance(classCode, typeCode);
    object.setObjectHandle(objectHandle);
    readAttributes(objectHandle, new ArrayList<Attribute>(object.getAttributeTable().values()));
    return object;
  }

  // reads the attributes in one call (lengths first); those the token does not give so are read one by one
  protected void readAttributes(long objectHandle, List<Attribute> attributes) throws TokenException {
    NativeLong object = new NativeLong(objectHandle);
    CK_ATTRIBUTE[] lengths = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(attributes.size());
    for (int i = 0; i < lengths.length; i++) {
      lengths[i].type = new NativeLong(attributes.get(i).getType().longValue());
      lengths[i].ulValueLen = new NativeLong(0);
      lengths[i].write();
    }
    NativeLong rv = pkcs11_.C_GetAttributeValue(handle_, object, lengths[0].getPointer(), count(lengths));
    long code = rv.longValue();
    if (code != PKCS11Constants.CKR_OK && code != PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE
        && code != PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID) {
      PKCS11.check(rv); // e.g. an invalid object handle
    }
    List<Attribute> known = new ArrayList<Attribute>();
    List<Attribute> others = new ArrayList<Attribute>();
    List<Long> sizes = new ArrayList<Long>();
    for (int i = 0; i < lengths.length; i++) {
      lengths[i].read();
      long length = lengths[i].ulValueLen.longValue();
      if (length == PKCS11Constants.CK_UNAVAILABLE_INFORMATION) {
        others.add(attributes.get(i));
      } else {
        known.add(attributes.get(i));
        sizes.add(length);
      }
    }
    if (!known.isEmpty()) {
      CK_ATTRIBUTE[] values = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(known.size());
      Memory[] buffers = new Memory[values.length];
      for (int i = 0; i < values.length; i++) {
        buffers[i] = sizes.get(i) > 0 ? new Memory(sizes.get(i)) : null;
        values[i].type = new NativeLong(known.get(i).getType().longValue());
        values[i].pValue = buffers[i];
        values[i].ulValueLen = new NativeLong(sizes.get(i));
        values[i].write();
      }
      if (pkcs11_.C_GetAttributeValue(handle_, object, values[0].getPointer(), count(values)).longValue()
          == PKCS11Constants.CKR_OK) {
        for (int i = 0; i < values.length; i++) {
          values[i].read();
          int length = (int) values[i].ulValueLen.longValue();
          known.get(i).decode(buffers[i] == null ? new byte[0] : buffers[i].getByteArray(0, length));
        }
      } else {
        others.addAll(known);
      }
    }
    for (Attribute attribute : others) {
      readAttribute(object, attribute);
    }
  }

  // reads one attribute: not present if the token doesn't give it, present and sensitive if it keeps it secret
  protected void readAttribute(NativeLong object, Attribute attribute) {
    CK_ATTRIBUTE template = new CK_ATTRIBUTE();
    template.type = new NativeLong(attribute.getType().longValue());
    template.ulValueLen = new NativeLong(0);
    template.write();
    long code = pkcs11_.C_GetAttributeValue(handle_, object, template.getPointer(), new NativeLong(1)).longValue();
    template.read();
    long length = template.ulValueLen.longValue();
    if (code == PKCS11Constants.CKR_OK && length != PKCS11Constants.CK_UNAVAILABLE_INFORMATION) {
      Memory value = length > 0 ? new Memory(length) : null;
      template.pValue = value;
      template.write();
      if (value == null || pkcs11_.C_GetAttributeValue(handle_, object, template.getPointer(),
          new NativeLong(1)).longValue() == PKCS11Constants.CKR_OK) {
        template.read();
        attribute.decode(value == null ? new byte[0] : value.getByteArray(0, (int) template.ulValueLen.longValue()));
        return;
      }
    }
    attribute.setPresent(code == PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE);
    attribute.setSensitive(code == PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE);
  }
}
