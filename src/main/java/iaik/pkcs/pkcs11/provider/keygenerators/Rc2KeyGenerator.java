package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Rc2 key generation.
 * 
 * 
 */
public class Rc2KeyGenerator extends PKCS11KeyGenerator {

    /**
     * Get the algorithm name for Rc2 key generation.
     */
    protected String getAlgorithmName() {
        return "RC2";
    }

    /**
     * Get the mechanism code for Rc2 key generation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.RC2_KEY_GEN;
    }
}
