package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Sha384 key derivation.
 * 
 * 
 */
public class Sha384KeyDerivation extends PKCS11KeyDerivation {

    /**
     * Get the algorithm name for Sha384 key derivation.
     */
    protected String getAlgorithmName() {
        return "SHA384Derivation";
    }

    /**
     * Get the mechanism code for Sha384 key derivation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.SHA384_KEY_DERIVATION;
    }
}
