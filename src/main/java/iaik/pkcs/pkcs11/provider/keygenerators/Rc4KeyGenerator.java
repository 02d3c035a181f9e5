package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Rc4 key generation.
 * 
 * 
 */
public class Rc4KeyGenerator extends PKCS11KeyGenerator {

    /**
     * Get the algorithm name for Rc4 key generation.
     */
    protected String getAlgorithmName() {
        return "RC4";
    }

    /**
     * Get the mechanism code for Rc4 key generation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.RC4_KEY_GEN;
    }
}
