/*
 * Runs one command-line round trip through the PKCS#11 provider: it builds the provider's
 * properties from a properties file or from a module path and PIN, registers the provider,
 * encrypts and decrypts the text with a generated AES key, and signs and verifies it with a
 * generated RSA key pair. Every engine is requested with the provider object itself, so the work
 * goes to this provider whatever its place in the provider list.
 */
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Uses the IAIK PKCS#11 provider through the JCA: generates an AES key and an RSA key pair
 * on the token, encrypts and decrypts a text, and signs and verifies it.
 *
 * Usage: ProviderExample PKCS11_NATIVE_MODULE USER_PIN TEXT
 *    or: ProviderExample PROPERTIES_FILE TEXT
 */
public class ProviderExample {

  public static void main(String[] args) throws Exception {
    // Two arguments mean a properties file plus text, three mean module, PIN and text; any other
    // count exits with status 1.
    if (args.length != 2 && args.length != 3) {
      System.err.println("Usage: ProviderExample PKCS11_NATIVE_MODULE USER_PIN TEXT");
      System.err.println("   or: ProviderExample PROPERTIES_FILE TEXT");
      System.exit(1);
    }
    Properties properties = new Properties();
    if (args.length == 2) {
      try (InputStream in = new FileInputStream(args[0])) {
        properties.load(in);
      }
    } else {
      properties.setProperty("PKCS11_NATIVE_MODULE", args[0]);
      properties.setProperty("USER_PIN", args[1]);
    }
    // The text is always the last argument, so this one line serves both forms.
    byte[] text = args[args.length - 1].getBytes(StandardCharsets.UTF_8);

    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    Security.addProvider(provider);
    System.out.println("Provider: " + provider.getName());
    System.out.println("  " + provider.getInfo());

    SecretKey aesKey = KeyGenerator.getInstance("AES", provider).generateKey();
    System.out.println("Generated an AES key on the token.");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    // No IV was passed to init, so the cipher made one; it is read here and handed back for
    // decryption, which in CBC mode cannot start without it.
    byte[] iv = cipher.getIV();
    byte[] cipherText = cipher.doFinal(text);
    // With PKCS5Padding the ciphertext is the text rounded up to the next whole 16-byte block,
    // e.g. 5 bytes become 16 and 16 become 32.
    System.out.println("Encrypted " + text.length + " bytes to " + cipherText.length + " bytes with AES/CBC/PKCS5Padding.");
    cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
    System.out.println("Decrypted: " + new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    System.out.println("Generated a 2048 bit RSA key pair on the token.");
    Signature signature = Signature.getInstance("SHA256withRSA", provider);
    signature.initSign(keyPair.getPrivate());
    signature.update(text);
    byte[] signatureValue = signature.sign();
    System.out.println("Signed the text with SHA256withRSA: " + signatureValue.length + " bytes.");
    // Verification must be fed the same text again after initVerify.
    signature.initVerify(keyPair.getPublic());
    signature.update(text);
    System.out.println("Signature verified: " + signature.verify(signatureValue));
  }

}
