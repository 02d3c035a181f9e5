/*
 * Cross-checks the provider's signature services against software ones: signatures made on the
 * token must verify in BouncyCastle or the JDK providers, and software signatures must verify on
 * the token with a public key imported into it. The private helpers run init, update and the final
 * call on a given Signature, so one instance can alternate between signing and verifying. Other
 * tests cover re-initialization, PSS parameters, DSA and ECDSA, and mechanisms the test token
 * turns down.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import static iaik.pkcs.pkcs11.provider.TokenErrors.assertTokenError;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class SignatureTest {

  private static final byte[] DATA = "data to be signed".getBytes();

  /**
   * Passed directly to getInstance, so BouncyCastle need not be registered with Security.
   */
  private static final Provider SOFTWARE = new BouncyCastleProvider();

  private final IAIKPkcs11 provider_ = TestToken.provider();

  /**
   * Initializing on every call resets any operation left on the instance, which lets a loop pass
   * sign and then verify with the same object.
   */
  private static byte[] sign(Signature signature, PrivateKey key, byte[] data) throws Exception {
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }

  private static boolean verify(Signature signature, PublicKey key, byte[] data, byte[] value) throws Exception {
    signature.initVerify(key);
    signature.update(data);
    return signature.verify(value);
  }

  /**
   * Rebuilds the key from its X.509 encoding in the default provider, so software verifiers get a
   * plain software key rather than a key object of the token provider.
   */
  private static PublicKey software(PublicKey key, String algorithm) throws Exception {
    return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
  }

  @Test
  public void rsaSignaturesAgreeWithSoftware() throws Exception {
    KeyPair token = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    PublicKey tokenPublic = software(token.getPublic(), "RSA");
    KeyPair soft = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // Imports the software public key into the token provider: PKCS11KeySpec wraps its X.509
    // encoding with the token manager and session flags, so verification in the loop below runs on
    // the token.
    PublicKey softPublicOnToken = KeyFactory.getInstance("RSA", provider_).generatePublic(new PKCS11KeySpec(
        new X509EncodedKeySpec(soft.getPublic().getEncoded()), provider_.getTokenManager(), null,
        PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION));
    // DATA with its first byte incremented; a signature of DATA must not verify against it.
    byte[] changed = DATA.clone();
    changed[0]++;
    // Each row is the token provider's name and the BouncyCastle counterpart; RawRSA is paired
    // with NONEwithRSA, which signs the data as given without a digest, so the two must agree on
    // unhashed input.
    String[][] algorithms = {{"SHA1withRSA", "SHA1withRSA"}, {"SHA256withRSA", "SHA256withRSA"},
        {"MD5withRSA", "MD5withRSA"}, {"MD2withRSA", "MD2withRSA"}, {"RIPEMD128withRSA", "RIPEMD128withRSA"},
        {"RIPEMD160withRSA", "RIPEMD160withRSA"}, {"RawRSA", "NONEwithRSA"}};
    for (String[] algorithm : algorithms) {
      Signature onToken = Signature.getInstance(algorithm[0], provider_);
      Signature inSoftware = Signature.getInstance(algorithm[1], SOFTWARE);
      // Token signs and software verifies; the algorithm name is the assertion message, so a
      // failure names its row.
      assertTrue(algorithm[0], verify(inSoftware, tokenPublic, DATA, sign(onToken, token.getPrivate(), DATA)));
      byte[] softwareSignature = sign(inSoftware, soft.getPrivate(), DATA);
      assertTrue(algorithm[0], verify(onToken, softPublicOnToken, DATA, softwareSignature));
      // Rejecting the changed data shows the token's verify does not simply return true.
      assertFalse(algorithm[0], verify(onToken, softPublicOnToken, changed, softwareSignature));
    }
  }

  /**
   * initSign runs here and again inside sign(), and initVerify runs here and again inside
   * verify(), so each repeated init must discard the previous one and still give a correct
   * signature and check.
   */
  @Test
  public void aSignatureInitializedTwiceStartsAnew() throws Exception {
    KeyPair token = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    Signature signature = Signature.getInstance("SHA256withRSA", provider_);
    signature.initSign(token.getPrivate());
    byte[] value = sign(signature, token.getPrivate(), DATA);
    signature.initVerify(token.getPublic());
    assertTrue(verify(signature, token.getPublic(), DATA, value));
  }

  @Test
  public void pssSignaturesTakeTheirParameters() throws Exception {
    KeyPair token = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    // The JDK verifier is fixed to SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1;
    // every token signature below must use the same settings.
    Signature verifier = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
    verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    Signature raw = Signature.getInstance("RawRSAPSS", provider_);
    // RawRSAPSS receives matching PSS parameters, salt length 32, through the provider's own
    // parameter spec.
    raw.setParameter(new PKCS11SignatureParameterSpec(
        new RSAPkcsPssParameters(Mechanism.SHA256, PKCS11Constants.CKG_MGF1_SHA256, 32)));
    // The raw variant is fed the SHA-256 digest while the JDK verifier hashes DATA itself, so they
    // agree only if RawRSAPSS does not hash again.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
    assertTrue(verify(verifier, software(token.getPublic(), "RSA"), DATA, sign(raw, token.getPrivate(), hash)));
    // No setParameter call here, so this passes only if the defaults of SHA256withRSAPSS match the
    // verifier's settings.
    Signature external = Signature.getInstance("SHA256withRSAPSS", provider_);
    assertTrue(verify(verifier, software(token.getPublic(), "RSA"), DATA, sign(external, token.getPrivate(), DATA)));
    Signature sha1 = Signature.getInstance("SHA1withRSAPSS", provider_);
    byte[] value = sign(sha1, token.getPrivate(), DATA);
    assertTrue(verify(sha1, token.getPublic(), DATA, value));
    // Verifying the digest in place of DATA must fail, so the signature is bound to the original
    // message.
    assertFalse(verify(sha1, token.getPublic(), hash, value));
  }

  @Test
  public void dsaAndEcdsaSignaturesAgreeWithTheJdk() throws Exception {
    KeyPair dsa = KeyPairGenerator.getInstance("DSA", provider_).generateKeyPair();
    // SHA1withDSA hashes with SHA-1, so it checks both the token's DSA service on DATA and RawDSA
    // fed a SHA-1 digest below.
    Signature jdkDsa = Signature.getInstance("SHA1withDSA", "SUN");
    assertTrue(verify(jdkDsa, software(dsa.getPublic(), "DSA"), DATA, sign(Signature.getInstance("DSA", provider_), dsa.getPrivate(), DATA)));
    byte[] hash = MessageDigest.getInstance("SHA-1").digest(DATA);
    assertTrue(verify(jdkDsa, software(dsa.getPublic(), "DSA"), DATA, sign(Signature.getInstance("RawDSA", provider_), dsa.getPrivate(), hash)));
    KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", provider_);
    generator.initialize(256);
    KeyPair ec = generator.generateKeyPair();
    // Exported through the provider's KeyFactory as an X.509 spec and rebuilt by the default EC
    // factory so that SunEC can use it.
    PublicKey ecPublic = KeyFactory.getInstance("EC").generatePublic(
        KeyFactory.getInstance("ECDSA", provider_).getKeySpec(ec.getPublic(), X509EncodedKeySpec.class));
    Signature jdkEc = Signature.getInstance("SHA1withECDSA", "SunEC");
    assertTrue(verify(jdkEc, ecPublic, DATA, sign(Signature.getInstance("ECDSA", provider_), ec.getPrivate(), DATA)));
    KeyPair softEc = KeyPairGenerator.getInstance("EC").generateKeyPair();
    // A signature from an unrelated software key must not verify under the token's public key.
    assertFalse(verify(Signature.getInstance("ECDSA", provider_), ec.getPublic(), DATA,
        sign(jdkEc, softEc.getPrivate(), DATA)));
  }

  @Test
  public void iso9796AndX931ReachTheToken() throws Exception {
    KeyPair token = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    for (String algorithm : new String[] {"RawRSAIso9796", "RawRSAX931", "SHA1withRSAX931"}) {
      // Both getInstance and initSign run inside the lambda; assertTokenError expects the failure
      // to carry CKR_MECHANISM_INVALID, the PKCS#11 code for a mechanism the token does not
      // support.
      assertTokenError("CKR_MECHANISM_INVALID", () -> Signature.getInstance(algorithm, provider_).initSign(token.getPrivate()));
    }
  }

}
