package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Sha256 key derivation.
 * 
 * 
 */
public class Sha256KeyDerivation extends PKCS11KeyDerivation {

    /**
     * Get the algorithm name for Sha256 key derivation.
     */
    protected String getAlgorithmName() {
        return "SHA256Derivation";
    }

    /**
     * Get the mechanism code for Sha256 key derivation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.SHA256_KEY_DERIVATION;
    }
}
