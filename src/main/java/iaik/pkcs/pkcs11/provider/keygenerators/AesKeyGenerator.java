package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for AES key generation.
 * 
 */
public class AesKeyGenerator extends PKCS11KeyGenerator {

    /**
     * Get the algorithm name for AES key generation.
     */
    protected String getAlgorithmName() {
        // The global key handler looks up its key template by this name, so it must match that
        // name exactly.
        return "AES";
    }

    /**
     * Get the mechanism code for AES key generation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.AES_KEY_GEN;
    }
}
