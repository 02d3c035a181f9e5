package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The default delegate provider. It hands each request to the installed software
 * providers, never to an IAIKPkcs11 instance, and to BouncyCastle for what they lack.
 */
public class DefaultDelegateProvider implements DelegateProvider {

  /**
   * BouncyCastle, asked last.
   */
  protected static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

  /**
   * Gets the software providers in the order they are asked.
   *
   * @return The software providers.
   */
  protected List getSoftwareProviders() {
    List providers = new ArrayList();
    Provider[] installed = Security.getProviders();
    for (int i = 0; i < installed.length; i++) {
      if (!IAIKPkcs11.isIAIKPkcs11Provider(installed[i])) {
        providers.add(installed[i]);
      }
    }
    providers.add(BOUNCY_CASTLE);
    return providers;
  }

  /**
   * Gets an engine from the first software provider that has one.
   *
   * @param engineClass The JCA engine class, e.g. Cipher.
   * @param algorithm The algorithm.
   * @return The engine or <code>null</code>, if no software provider has one.
   */
  protected Object getEngine(Class engineClass, String algorithm) {
    List providers = getSoftwareProviders();
    for (int i = 0; i < providers.size(); i++) {
      try {
        return engineClass.getMethod("getInstance", new Class[] {String.class, Provider.class})
            .invoke(null, new Object[] {algorithm, providers.get(i)});
      } catch (Exception ex) {
        // this provider has no such engine, try the next one
      }
    }
    return null;
  }

  public MessageDigest getMessageDigest(String algorithm) {
    return (MessageDigest) getEngine(MessageDigest.class, algorithm);
  }

  public Mac getMac(String algorithm) {
    return (Mac) getEngine(Mac.class, algorithm);
  }

  public Cipher getCipher(String algorithm) {
    return (Cipher) getEngine(Cipher.class, algorithm);
  }

  public Signature getSignature(String algorithm) {
    return (Signature) getEngine(Signature.class, algorithm);
  }

  public KeyFactory getKeyFactory(String algorithm) {
    return (KeyFactory) getEngine(KeyFactory.class, algorithm);
  }

  public SecretKeyFactory getSecretKeyFactory(String algorithm) {
    return (SecretKeyFactory) getEngine(SecretKeyFactory.class, algorithm);
  }

  public KeyAgreement getKeyAgreement(String algorithm) {
    return (KeyAgreement) getEngine(KeyAgreement.class, algorithm);
  }

  public AlgorithmParameters getParameters(String algorithm) {
    return (AlgorithmParameters) getEngine(AlgorithmParameters.class, algorithm);
  }

  public SecureRandom getSecureRandom(String algorithm) {
    if (algorithm == null) {
      // the first software random number generator
      List providers = getSoftwareProviders();
      for (int i = 0; i < providers.size(); i++) {
        Provider provider = (Provider) providers.get(i);
        for (Provider.Service service : provider.getServices()) {
          if (service.getType().equals("SecureRandom")) {
            return (SecureRandom) getEngine(SecureRandom.class, service.getAlgorithm());
          }
        }
      }
      return null;
    }
    return (SecureRandom) getEngine(SecureRandom.class, algorithm);
  }

}
