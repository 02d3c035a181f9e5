/*
 * Tests key pair generation on the token for RSA, DSA, DH and EC. RSA public keys go into the JDK
 * through their X.509 encoding, where they must have the requested modulus size and verify
 * signatures made with the token private key. Other tests check default prime sizes, that explicit
 * DH parameters are used, that bad sizes and parameter types are refused, and that mechanisms the
 * token lacks fail there.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import static iaik.pkcs.pkcs11.provider.TokenErrors.assertTokenError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DsaPublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;

import org.junit.Test;

public class KeyPairGenerationTest {

  private final IAIKPkcs11 provider_ = TestToken.provider();

  @Test
  public void rsaPublicKeysVerifyTokenSignaturesInTheJdk() throws Exception {
    for (int size : new int[] {1024, 2048}) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider_);
      generator.initialize(size);
      KeyPair keyPair = generator.generateKeyPair();
      // Re-encoding through SunRsaSign tests the encoding and gives the modulus size to check, for
      // example 2048 bits after initialize(2048).
      PublicKey jdkKey = KeyFactory.getInstance("RSA", "SunRsaSign")
          .generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
      assertEquals(size, ((RSAPublicKey) jdkKey).getModulus().bitLength());
      Signature signer = Signature.getInstance("SHA1withRSA", provider_);
      signer.initSign(keyPair.getPrivate());
      signer.update(new byte[] {1, 2, 3});
      Signature verifier = Signature.getInstance("SHA1withRSA", "SunRsaSign");
      verifier.initVerify(jdkKey);
      verifier.update(new byte[] {1, 2, 3});
      assertTrue(verifier.verify(signer.sign()));
    }
  }

  @Test
  public void generatesDsaDhAndEcKeyPairs() throws Exception {
    KeyPair dsa = KeyPairGenerator.getInstance("DSA", provider_).generateKeyPair();
    // With no initialize call, the DSA and DH generators must produce 1024-bit primes.
    assertEquals(1024, ((IAIKPKCS11DsaPublicKey) dsa.getPublic()).getParams().getP().bitLength());
    KeyPair dh = KeyPairGenerator.getInstance("DH", provider_).generateKeyPair();
    assertEquals(1024, ((IAIKPKCS11DhPrivateKey) dh.getPrivate()).getParams().getP().bitLength());
    KeyPairGenerator ec = KeyPairGenerator.getInstance("ECDSA", provider_);
    // 256 is an accepted EC key size, unlike 300 in unsupportedSizesAndParametersAreRefused.
    ec.initialize(256);
    assertTrue(ec.generateKeyPair().getPrivate() instanceof IAIKPKCS11PrivateKey);
  }

  @Test
  public void dhParametersGoToTheTemplates() throws Exception {
    // The parameters of a new DH pair are given back with a 160-bit private value length, and the
    // next pair must keep the same prime p.
    DHParameterSpec parameters = ((IAIKPKCS11DhPrivateKey) KeyPairGenerator.getInstance("DH", provider_)
        .generateKeyPair().getPrivate()).getParams();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider_);
    generator.initialize(new DHParameterSpec(parameters.getP(), parameters.getG(), 160));
    BigInteger p = ((IAIKPKCS11DhPrivateKey) generator.generateKeyPair().getPrivate()).getParams().getP();
    assertEquals(parameters.getP(), p);
  }

  @Test
  public void unsupportedSizesAndParametersAreRefused() throws Exception {
    try {
      // An unsupported EC size fails at initialize, and the message must name the refused size.
      KeyPairGenerator.getInstance("ECDSA", provider_).initialize(300);
      fail("EC key size 300");
    } catch (InvalidParameterException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Unsupported key size: 300"));
    }
    try {
      // An EC curve spec is the wrong parameter type for RSA and must be refused.
      KeyPairGenerator.getInstance("RSA", provider_).initialize(new ECGenParameterSpec("secp256r1"));
      fail("RSA with EC parameters");
    } catch (InvalidAlgorithmParameterException ex) {
      // expected
    }
  }

  @Test
  public void algorithmsTheTokenLacksReachIt() throws Exception {
    // The provider hands out these generators, but generating a pair must reach the token and fail
    // there.
    for (String algorithm : new String[] {"KEA", "RSA/X9.31", "DH/X9.42"}) {
      assertTokenError("CKR_MECHANISM_INVALID", () -> KeyPairGenerator.getInstance(algorithm, provider_).generateKeyPair());
    }
  }

}
