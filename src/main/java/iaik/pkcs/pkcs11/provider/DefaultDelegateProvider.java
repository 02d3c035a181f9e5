package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
   * The names under which the software providers know algorithms that the engines of
   * this provider name otherwise.
   */
  protected static final Map SOFTWARE_NAMES = new HashMap();

  static {
    SOFTWARE_NAMES.put("CAST128", "CAST5");
    SOFTWARE_NAMES.put("RawECDSA", "NONEwithECDSA");
    SOFTWARE_NAMES.put("SHA1withRSAPSS", "SHA1withRSAandMGF1");
    SOFTWARE_NAMES.put("SHA256withRSAPSS", "SHA256withRSAandMGF1");
    SOFTWARE_NAMES.put("SHA1withRSAX931", "SHA1withRSA/X9.31");
    SOFTWARE_NAMES.put("MacDES", "DESMAC");
    SOFTWARE_NAMES.put("MacDESede", "DESEDEMAC");
    SOFTWARE_NAMES.put("MacIDEA", "IDEAMAC");
    SOFTWARE_NAMES.put("MacRC2", "RC2MAC");
    SOFTWARE_NAMES.put("MacRC5", "RC5MAC");
  }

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
   * @param algorithm The algorithm; a name in {@link #SOFTWARE_NAMES} (for a cipher, the
   *          part before the first '/') is asked for under the software providers' name.
   * @return The engine or <code>null</code>, if no software provider has one.
   */
  protected Object getEngine(Class engineClass, String algorithm) {
    int end = algorithm.indexOf('/') < 0 ? algorithm.length() : algorithm.indexOf('/');
    String softwareName = (String) SOFTWARE_NAMES.get(algorithm.substring(0, end));
    if (softwareName != null) {
      algorithm = softwareName + algorithm.substring(end);
    }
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
