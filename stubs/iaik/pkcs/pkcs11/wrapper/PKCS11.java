// Stand-in for the IAIK PKCS#11 Wrapper's native layer: the C_ functions of a PKCS#11 library and their CK_
// structures, bound with JNA (CK_ULONG is a C unsigned long: NativeLong). Used by the stand-in's other classes.
package iaik.pkcs.pkcs11.wrapper;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * JNA binding of the C_ functions of a PKCS#11 library, plus the CK_ structures they take. The
 * IAIK wrapper's PKCS11 methods throw PKCS11Exception themselves; here each method instead returns
 * the raw CK_RV, which the caller passes to check. The helpers ulongs and output add the two-call
 * pattern: ask for the length first, then fetch the data.
 */
public interface PKCS11 extends Library {

  NativeLong C_Initialize(Pointer pInitArgs);
  NativeLong C_Finalize(Pointer pReserved);
  NativeLong C_GetInfo(CK_INFO pInfo);
  NativeLong C_GetSlotList(byte tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);
  NativeLong C_GetSlotInfo(NativeLong slotID, CK_SLOT_INFO pInfo);
  NativeLong C_GetTokenInfo(NativeLong slotID, CK_TOKEN_INFO pInfo);
  NativeLong C_GetMechanismList(NativeLong slotID, Pointer pMechanismList, NativeLongByReference pulCount);
  NativeLong C_GetMechanismInfo(NativeLong slotID, NativeLong type, CK_MECHANISM_INFO pInfo);
  NativeLong C_WaitForSlotEvent(NativeLong flags, NativeLongByReference pSlot, Pointer pReserved);

  NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify,
                           NativeLongByReference phSession);
  NativeLong C_CloseSession(NativeLong hSession);
  NativeLong C_GetSessionInfo(NativeLong hSession, CK_SESSION_INFO pInfo);
  NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);
  NativeLong C_Logout(NativeLong hSession);
  NativeLong C_SetPIN(NativeLong hSession, byte[] pOldPin, NativeLong ulOldLen, byte[] pNewPin, NativeLong ulNewLen);

  NativeLong C_CreateObject(NativeLong hSession, Pointer pTemplate, NativeLong ulCount, NativeLongByReference phObject);
  NativeLong C_CopyObject(NativeLong hSession, NativeLong hObject, Pointer pTemplate, NativeLong ulCount,
                          NativeLongByReference phNewObject);
  NativeLong C_DestroyObject(NativeLong hSession, NativeLong hObject);
  NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, Pointer pTemplate, NativeLong ulCount);
  NativeLong C_SetAttributeValue(NativeLong hSession, NativeLong hObject, Pointer pTemplate, NativeLong ulCount);
  NativeLong C_FindObjectsInit(NativeLong hSession, Pointer pTemplate, NativeLong ulCount);
  NativeLong C_FindObjects(NativeLong hSession, Pointer phObject, NativeLong ulMaxObjectCount,
                           NativeLongByReference pulObjectCount);
  NativeLong C_FindObjectsFinal(NativeLong hSession);

  NativeLong C_EncryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
  NativeLong C_Encrypt(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pOut,
                       NativeLongByReference pulOutLen);
  NativeLong C_EncryptUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen, byte[] pOut,
                             NativeLongByReference pulOutLen);
  NativeLong C_EncryptFinal(NativeLong hSession, byte[] pOut, NativeLongByReference pulOutLen);
  NativeLong C_DecryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
  NativeLong C_Decrypt(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pOut,
                       NativeLongByReference pulOutLen);
  NativeLong C_DecryptUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen, byte[] pOut,
                             NativeLongByReference pulOutLen);
  NativeLong C_DecryptFinal(NativeLong hSession, byte[] pOut, NativeLongByReference pulOutLen);
  NativeLong C_DigestInit(NativeLong hSession, CK_MECHANISM pMechanism);
  NativeLong C_DigestUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);
  NativeLong C_DigestFinal(NativeLong hSession, byte[] pOut, NativeLongByReference pulOutLen);
  NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
  NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pOut,
                    NativeLongByReference pulOutLen);
  NativeLong C_SignUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);
  NativeLong C_SignFinal(NativeLong hSession, byte[] pOut, NativeLongByReference pulOutLen);
  NativeLong C_VerifyInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
  NativeLong C_Verify(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
                       NativeLong ulSignatureLen);
  NativeLong C_VerifyUpdate(NativeLong hSession, byte[] pPart, NativeLong ulPartLen);
  NativeLong C_VerifyFinal(NativeLong hSession, byte[] pSignature, NativeLong ulSignatureLen);
  NativeLong C_VerifyRecoverInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);
  NativeLong C_VerifyRecover(NativeLong hSession, byte[] pSignature, NativeLong ulSignatureLen, byte[] pOut,
                             NativeLongByReference pulOutLen);

  NativeLong C_GenerateKey(NativeLong hSession, CK_MECHANISM pMechanism, Pointer pTemplate, NativeLong ulCount,
                           NativeLongByReference phKey);
  NativeLong C_GenerateKeyPair(NativeLong hSession, CK_MECHANISM pMechanism, Pointer pPublicTemplate,
                               NativeLong ulPublicCount, Pointer pPrivateTemplate, NativeLong ulPrivateCount,
                               NativeLongByReference phPublicKey, NativeLongByReference phPrivateKey);
  NativeLong C_WrapKey(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hWrappingKey, NativeLong hKey,
                       byte[] pWrappedKey, NativeLongByReference pulWrappedKeyLen);
  NativeLong C_UnwrapKey(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hUnwrappingKey, byte[] pWrappedKey,
                         NativeLong ulWrappedKeyLen, Pointer pTemplate, NativeLong ulCount,
                         NativeLongByReference phKey);
  NativeLong C_DeriveKey(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hBaseKey, Pointer pTemplate,
                         NativeLong ulCount, NativeLongByReference phKey);
  NativeLong C_SeedRandom(NativeLong hSession, byte[] pSeed, NativeLong ulSeedLen);
  NativeLong C_GenerateRandom(NativeLong hSession, byte[] pRandomData, NativeLong ulRandomLen);

  // throws the PKCS11Exception for a return value other than CKR_OK
  static void check(NativeLong rv) throws PKCS11Exception {
    if (rv.longValue() != PKCS11Constants.CKR_OK) {
      // Where NativeLong is 4 bytes, a code at or above 0x80000000, such as a vendor-defined one,
      // comes back sign-extended; the mask turns it into the positive CKR_ value.
      throw new PKCS11Exception(rv.longValue() & 0xFFFFFFFFL);
    }
  }

  // a fixed-length blank-padded CK_UTF8CHAR field as a String (blanks kept, as the token gives them)
  static String string(byte[] chars) {
    return new String(chars, java.nio.charset.StandardCharsets.UTF_8);
  }

  // a C_ function that fills a CK_ULONG list (slot IDs, mechanism types)
  interface ListCall {
    NativeLong call(Pointer list, NativeLongByReference count);
  }

  // the list, asking for its length first (NULL list)
  static long[] ulongs(ListCall function) throws PKCS11Exception {
    while (true) {
      NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
      check(function.call(null, count));
      long n = count.getValue().longValue();
      if (n == 0) {
        return new long[0];
      }
      Memory list = new Memory(n * NativeLong.SIZE);
      NativeLong rv = function.call(list, count);
      if (rv.longValue() == PKCS11Constants.CKR_BUFFER_TOO_SMALL) {
        continue; // the list grew in between
      }
      check(rv);
      // The length comes from the second call, which may report fewer entries than were allocated.
      long[] result = new long[(int) count.getValue().longValue()];
      for (int i = 0; i < result.length; i++) {
        result[i] = list.getNativeLong((long) i * NativeLong.SIZE).longValue();
      }
      return result;
    }
  }

  // a C_ function that gives bytes (ciphertext, signature, digest, ...)
  interface OutputCall {
    NativeLong call(byte[] output, NativeLongByReference length);
  }

  // the output, asking for its length first (NULL buffer), as PKCS#11 has it
  static byte[] output(OutputCall function) throws PKCS11Exception {
    NativeLongByReference length = new NativeLongByReference(new NativeLong(0));
    check(function.call(null, length));
    // Math.max keeps the buffer at least one byte, so a reported length of zero still passes a
    // non-NULL buffer on the second call. The copyOf call then trims the result to the length that
    // second call reports, so a zero gives an empty array.
    byte[] output = new byte[Math.max(1, (int) length.getValue().longValue())];
    length.setValue(new NativeLong(output.length));
    check(function.call(output, length));
    return java.util.Arrays.copyOf(output, (int) length.getValue().longValue());
  }

  @FieldOrder({ "cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion" })
  class CK_INFO extends Structure {
    public byte[] cryptokiVersion = new byte[2];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public byte[] libraryDescription = new byte[32];
    public byte[] libraryVersion = new byte[2];
  }

  @FieldOrder({ "slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion" })
  class CK_SLOT_INFO extends Structure {
    public byte[] slotDescription = new byte[64];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public byte[] hardwareVersion = new byte[2];
    public byte[] firmwareVersion = new byte[2];
  }

  @FieldOrder({ "label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount", "ulSessionCount",
      "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen", "ulTotalPublicMemory",
      "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory", "hardwareVersion", "firmwareVersion",
      "utcTime" })
  class CK_TOKEN_INFO extends Structure {
    public byte[] label = new byte[32];
    public byte[] manufacturerID = new byte[32];
    public byte[] model = new byte[16];
    public byte[] serialNumber = new byte[16];
    public NativeLong flags, ulMaxSessionCount, ulSessionCount, ulMaxRwSessionCount, ulRwSessionCount, ulMaxPinLen,
        ulMinPinLen, ulTotalPublicMemory, ulFreePublicMemory, ulTotalPrivateMemory, ulFreePrivateMemory;
    public byte[] hardwareVersion = new byte[2];
    public byte[] firmwareVersion = new byte[2];
    public byte[] utcTime = new byte[16];
  }

  @FieldOrder({ "slotID", "state", "flags", "ulDeviceError" })
  class CK_SESSION_INFO extends Structure {
    public NativeLong slotID, state, flags, ulDeviceError;
  }

  @FieldOrder({ "ulMinKeySize", "ulMaxKeySize", "flags" })
  class CK_MECHANISM_INFO extends Structure {
    public NativeLong ulMinKeySize, ulMaxKeySize, flags;
  }

  @FieldOrder({ "mechanism", "pParameter", "ulParameterLen" })
  class CK_MECHANISM extends Structure {
    public NativeLong mechanism;
    public Pointer pParameter;
    public NativeLong ulParameterLen;
    Memory parameter; // keeps the parameter memory alive while the structure is in use

    public CK_MECHANISM(long type, Memory parameter) {
      mechanism = new NativeLong(type);
      this.parameter = parameter;
      pParameter = parameter;
      // ulParameterLen is the whole Memory size, so for RSAPkcsOaepParameters it includes the
      // label written after the structure.
      ulParameterLen = new NativeLong(parameter == null ? 0L : parameter.size());
    }
  }

  @FieldOrder({ "type", "pValue", "ulValueLen" })
  class CK_ATTRIBUTE extends Structure {
    public NativeLong type;
    public Pointer pValue;
    public NativeLong ulValueLen;
  }

  @FieldOrder({ "CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved" })
  class CK_C_INITIALIZE_ARGS extends Structure {
    public Pointer CreateMutex, DestroyMutex, LockMutex, UnlockMutex;
    public NativeLong flags;
    public Pointer pReserved;
  }

  @FieldOrder({ "hashAlg", "mgf", "source", "pSourceData", "ulSourceDataLen" })
  class CK_RSA_PKCS_OAEP_PARAMS extends Structure {
    public NativeLong hashAlg, mgf, source;
    public Pointer pSourceData;
    public NativeLong ulSourceDataLen;
  }
}
