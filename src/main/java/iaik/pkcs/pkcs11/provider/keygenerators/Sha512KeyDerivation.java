package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 provider wrapper for Sha512 key derivation.
 * 
 * 
 */
public class Sha512KeyDerivation extends PKCS11KeyDerivation {

    /**
     * Get the algorithm name for Sha512 key derivation.
     */
    protected String getAlgorithmName() {
        return "SHA512Derivation";
    }

    /**
     * Get the mechanism code for Sha512 key derivation.
     */
    protected Mechanism getMechanism() {
        return Mechanism.SHA512_KEY_DERIVATION;
    }
}
