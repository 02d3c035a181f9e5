// Stand-in for the IAIK PKCS#11 Wrapper's Parameters: written from the provider's calls, the parameters of a
// mechanism, given to the library as the CK_ structure that CK_MECHANISM.pParameter points to.
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

/**
 * Unlike IAIK's Parameters, which hand getPKCS11ParamsObject to the native layer, these build the
 * native CK_ structure themselves.
 */
public interface Parameters {

  // the native parameter structure (null for none)
  Memory toMemory();

  // native memory holding the bytes (null for none)
  static Memory bytes(byte[] value) {
    if (value == null || value.length == 0) {
      return null;
    }
    Memory memory = new Memory(value.length);
    memory.write(0, value, 0, value.length);
    return memory;
  }

  // native memory holding a structure of CK_ULONG fields
  static Memory ulongs(long... values) {
    Memory memory = new Memory((long) values.length * NativeLong.SIZE);
    for (int i = 0; i < values.length; i++) {
      memory.setNativeLong((long) i * NativeLong.SIZE, new NativeLong(values[i]));
    }
    return memory;
  }
}
