package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Rc5 key generation.
 * 
 * 
 */
public class Rc5KeyGenerator extends PKCS11KeyGenerator {

    /**
     * Get the algorithm name for Rc5 key generation.
     */
    protected String getAlgorithmName() {
        return "RC5";
    }

    /**
     * Get the mechanism code for Rc5 key generation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.RC5_KEY_GEN;
    }
}
