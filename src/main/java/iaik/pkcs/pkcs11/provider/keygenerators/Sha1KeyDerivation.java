package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Sha1 key derivation.
 * 
 * 
 */
public class Sha1KeyDerivation extends PKCS11KeyDerivation {

    /**
     * Get the algorithm name for Sha1 key derivation.
     */
    protected String getAlgorithmName() {
        return "SHA1Derivation";
    }

    /**
     * Get the mechanism code for Sha1 key derivation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.SHA1_KEY_DERIVATION;
    }
}
