/*
 * Tests the provider's PKCS11KeyStore on the test token. It covers key entries with chains,
 * certificate entries, replacing and deleting entries, finding the right issuer among CA
 * certificates that share a name, moving software keys onto the token, and refused requests. Each
 * store is opened with the load helper, whose input stream carries the provider's name. Stores
 * loaded again, sometimes through a second provider on the same slot, show that entries persist as
 * token objects and are not only cached. Each test deletes its entries at the end, so sizes
 * counted at the start still match later.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class KeyStoreTest {

  private final IAIKPkcs11 provider_ = TestToken.provider();

  /**
   * Builds a v3 certificate signed with SHA256withRSA by the issuer's private key. With ca set,
   * the key usage is keyCertSign and basic constraints mark a CA; otherwise the usage is
   * digitalSignature. The serial comes from nanoTime, so two certificates made in quick succession
   * differ. Validity runs from one minute (60000 ms) before now to one day (86400000 ms) after.
   * The key identifiers make two CA certificates with the same name but different keys
   * distinguishable.
   */
  private static X509Certificate certificate(String subject, PublicKey subjectKey, String issuer, KeyPair issuerKeys,
      boolean ca) throws Exception {
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000L),
        new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), subjectKey);
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature));
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey));
    builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
  }

  private KeyStore load(IAIKPkcs11 provider) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
    // The store finds its provider by the name read from this stream, and the password is null. An
    // unknown name is refused, as the last test shows.
    keyStore.load(new ByteArrayInputStream(provider.getName().getBytes("UTF-8")), null);
    return keyStore;
  }

  @Test
  public void storesKeysWithTheirChainsAndCertificates() throws Exception {
    // The user's key pair is made on the token and the CA's in software.
    KeyPair user = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate caCertificate = certificate("CN=Store CA,O=Test", ca.getPublic(), "CN=Store CA,O=Test", ca, true);
    // The token's public key is rebuilt as a JDK key from its X.509 encoding before BouncyCastle
    // puts it into the certificate.
    PublicKey userPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(user.getPublic().getEncoded()));
    X509Certificate userCertificate = certificate("CN=Store User,O=Test", userPublic, "CN=Store CA,O=Test", ca, false);

    KeyStore keyStore = load(provider_);
    int size = keyStore.size();
    // the chain is given in the wrong order: the store orders it
    keyStore.setKeyEntry("store-user", user.getPrivate(), null, new Certificate[] {caCertificate, userCertificate});
    KeyPair root = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate trusted = certificate("CN=Store Root,O=Test", root.getPublic(), "CN=Store Root,O=Test", root, true);
    keyStore.setCertificateEntry("store-trusted", trusted);
    // Two entries were added, one key entry and one certificate entry. The CA certificate in the
    // chain does not count as an entry of its own.
    assertEquals(size + 2, keyStore.size());

    // A second provider on the same slot shares no state with the first in this test, so what it
    // reads must come from the token.
    KeyStore reloaded = load(new IAIKPkcs11(TestToken.sameSlotProperties()));
    assertTrue(Collections.list(reloaded.aliases()).contains("store-user"));
    assertTrue(reloaded.isKeyEntry("store-user"));
    assertTrue(reloaded.isCertificateEntry("store-trusted"));
    assertEquals(trusted, reloaded.getCertificate("store-trusted"));
    // The chain was stored CA first, but it comes back with the user certificate first.
    assertArrayEquals(new Certificate[] {userCertificate, caCertificate}, reloaded.getCertificateChain("store-user"));
    assertEquals(userCertificate, reloaded.getCertificate("store-user"));
    assertEquals("store-user", reloaded.getCertificateAlias(userCertificate));

    // The token key from the reloaded store signs through that store's provider, and SunRsaSign
    // checks the signature against the user certificate. This proves that the stored key and
    // certificate belong together.
    Signature signer = Signature.getInstance("SHA256withRSA", reloaded.getProvider());
    signer.initSign((PrivateKey) reloaded.getKey("store-user", null));
    signer.update(new byte[8]);
    Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    verifier.initVerify(userCertificate);
    verifier.update(new byte[8]);
    assertTrue(verifier.verify(signer.sign()));

    reloaded.deleteEntry("store-user");
    reloaded.deleteEntry("store-trusted");
    // the objects are gone from the token
    assertEquals(size, load(provider_).size());
  }

  @Test
  public void entriesAreReplacedAndDeletedRightAfterLoading() throws Exception {
    KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate first = certificate("CN=Fresh CA,O=Test", ca.getPublic(), "CN=Fresh CA,O=Test", ca, true);
    // The two certificates have the same subject and key, but their nanoTime serials differ, so
    // equals tells them apart after the replacement.
    X509Certificate second = certificate("CN=Fresh CA,O=Test", ca.getPublic(), "CN=Fresh CA,O=Test", ca, true);
    // Every step loads a new store, so replacing and deleting are tested on a store that has only
    // read the token and set nothing itself.
    load(provider_).setCertificateEntry("store-fresh", first);
    int size = load(provider_).size();
    load(provider_).setCertificateEntry("store-fresh", second);
    // Setting an existing alias again replaces the entry instead of adding one, so the size stays
    // the same.
    assertEquals(size, load(provider_).size());
    assertEquals(second, load(provider_).getCertificate("store-fresh"));
    load(provider_).deleteEntry("store-fresh");
    assertFalse(load(provider_).containsAlias("store-fresh"));
  }

  @Test
  public void chainsFindTheirOwnIssuerAmongCertificatesOfOneName() throws Exception {
    // a renewed CA: two CA certificates with the same name and different keys
    KeyPair[] cas = {KeyPairGenerator.getInstance("RSA").generateKeyPair(), KeyPairGenerator.getInstance("RSA").generateKeyPair()};
    X509Certificate[] caCertificates = new X509Certificate[2];
    for (int i = 0; i < 2; i++) {
      // Each CA certificate is self-signed with its own key pair under the same name.
      caCertificates[i] = certificate("CN=Renewed CA,O=Test", cas[i].getPublic(), "CN=Renewed CA,O=Test", cas[i], true);
    }
    KeyStore keyStore = load(provider_);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider_);
    generator.initialize(1024);
    // two users of each CA; only the first two are stored with the certificate of their CA
    for (int n = 0; n < 4; n++) {
      KeyPair user = generator.generateKeyPair();
      PublicKey userPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(user.getPublic().getEncoded()));
      // n % 2 picks the issuing CA: users 0 and 2 belong to CA 0, users 1 and 3 to CA 1.
      X509Certificate userCertificate = certificate("CN=Renewed User " + n + ",O=Test", userPublic, "CN=Renewed CA,O=Test", cas[n % 2], false);
      keyStore.setKeyEntry("store-renewed-" + n, user.getPrivate(), null,
          (n < 2) ? new Certificate[] {userCertificate, caCertificates[n]} : new Certificate[] {userCertificate});
    }
    KeyStore reloaded = load(provider_);
    for (int n = 0; n < 4; n++) {
      Certificate[] chain = reloaded.getCertificateChain("store-renewed-" + n);
      // Users 2 and 3 also get a chain of two, so the store completes it from CA certificates
      // stored with other entries. Although both candidates share a name, user 2 must get CA 0 and
      // user 3 must get CA 1.
      assertEquals(2, chain.length);
      assertEquals(caCertificates[n % 2], chain[1]);
    }
    for (int n = 0; n < 4; n++) {
      reloaded.deleteEntry("store-renewed-" + n);
    }
  }

  @Test
  public void entriesSharingACaCertificateAreDeletedWithTheirOwnCopies() throws Exception {
    KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate caCertificate = certificate("CN=Shared CA,O=Test", ca.getPublic(), "CN=Shared CA,O=Test", ca, true);
    // One entry uses a token key and the other a software key, which the store moves onto the
    // token.
    KeyPair token = KeyPairGenerator.getInstance("RSA", provider_).generateKeyPair();
    PublicKey tokenPublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(token.getPublic().getEncoded()));
    KeyPair software = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate[] users = {certificate("CN=Shared Token,O=Test", tokenPublic, "CN=Shared CA,O=Test", ca, false),
        certificate("CN=Shared Soft,O=Test", software.getPublic(), "CN=Shared CA,O=Test", ca, false)};
    KeyStore keyStore = load(provider_);
    // each chain's certificates are stored under the entry's label: the CA certificate twice
    keyStore.setKeyEntry("store-shared-token", token.getPrivate(), null, new Certificate[] {users[0], caCertificate});
    keyStore.setKeyEntry("store-shared-soft", software.getPrivate(), null, new Certificate[] {users[1], caCertificate});
    KeyStore reloaded = load(provider_);
    reloaded.deleteEntry("store-shared-soft");
    KeyStore fresh = load(provider_);
    assertFalse(fresh.containsAlias("store-shared-soft"));
    // The remaining entry's chain still ends in the CA certificate, so deleting the other entry
    // removed only that entry's copy.
    assertArrayEquals(new Certificate[] {users[0], caCertificate}, fresh.getCertificateChain("store-shared-token"));
    // the same reloaded store deletes the other entry with its own copy too, whichever copy the token lists first
    reloaded.deleteEntry("store-shared-token");
    assertFalse(load(provider_).containsAlias("store-shared-token"));
  }

  @Test
  public void softwareKeysArePutOnTheToken() throws Exception {
    KeyStore keyStore = load(provider_);
    KeyPair software = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate certificate = certificate("CN=Soft,O=Test", software.getPublic(), "CN=Soft CA,O=Test", ca, false);
    keyStore.setKeyEntry("store-soft", software.getPrivate(), null, new Certificate[] {certificate});
    // Secret keys are stored without a chain: a 16-byte AES key and an 8-byte DES key.
    keyStore.setKeyEntry("store-aes", new SecretKeySpec(new byte[16], "AES"), null, null);
    keyStore.setKeyEntry("store-des", new SecretKeySpec(new byte[8], "DES"), null, null);
    KeyStore reloaded = load(provider_);
    // After loading again, the software private key is a token key object.
    assertTrue(reloaded.getKey("store-soft", null) instanceof IAIKPKCS11PrivateKey);
    assertTrue(reloaded.getKey("store-aes", null) instanceof IAIKPKCS11SecretKey);
    assertEquals("DES", reloaded.getKey("store-des", null).getAlgorithm());
    for (String alias : new String[] {"store-soft", "store-aes", "store-des"}) {
      reloaded.deleteEntry(alias);
      // Each deletion is checked against a newly loaded store, not the one that deleted the entry.
      assertFalse(load(provider_).containsAlias(alias));
    }
  }

  @Test
  public void refusesWhatItCannotDo() throws Exception {
    KeyStore keyStore = load(provider_);
    try {
      // This is the setKeyEntry form for an already protected key in encoded bytes, which the
      // store refuses.
      keyStore.setKeyEntry("store-protected", new byte[16], null);
      fail("protected key stored");
    } catch (KeyStoreException ex) {
      assertEquals("TokenKeyStoreSpi does not support storing encrypted keys", ex.getMessage());
    }
    try {
      // An unknown provider name fails the load with an unchecked IAIKPkcs11Exception.
      KeyStore.getInstance("PKCS11KeyStore", provider_).load(new ByteArrayInputStream("no such provider".getBytes()), null);
      fail("loaded for an unknown provider");
    } catch (IAIKPkcs11Exception ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("The IAIKPkcs11 provider with the given name does not exist"));
    }
  }

}
