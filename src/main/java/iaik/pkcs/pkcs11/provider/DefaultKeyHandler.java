package iaik.pkcs.pkcs11.provider;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default key handler which does auto-conversion.
 *
 * <H5>Default Properties</H5>
 * Default properties can be set with the property file
 * "iaik/pkcs/pkcs11/provider/DefaultKeyHandler.properties".
 *
 * <H4>Auto Conversion</H4>
 * The DefaultKeyHandler may be enabled to combine the key generation on the token
 * and value setting (very costly operation) in one token call.
 * <p>
 * Such a conversion is done by the default key handler with the following steps:
 * <ol>
 * <li>extract the key data or key specification with the getEncoded()/getKeySpec() methods from the passed key.
 * <li>create a key template containing the key data.
 * <li>call the corresponding key generation method of the SecretKeyFactory/KeyFactory.
 * <li>The generateSecret()/generatedPrivate() methods are recognizing the PKCS#11 key spec which is passed and with this
 *  they are able to use the new created key template with the KeyFactory provider.
 * <li>a PKCS#11 key object is returned by the KeyFactory.
 * </ol>
 *
 * To enable this mechanism set the following property in the property file of
 * your preferred DefaultKeyHandler implementation
 *
 * AUTO_CONVERSION=true
 *
 */
public class DefaultKeyHandler implements KeyHandler {

  /** Debugging flag. */
  private static final boolean DEBUG = false;

  /** Default 512 - 2048 bit Diffie-Hellman prime and base. */
  // CAUTION: this byte-arrays are two's complement coded (i.e. they are signed).
  private static final byte DHp512[] = {(byte) 0xf0, 0x60, (byte) 0xcf, (byte) 0xa2, 0x3f, 0x65, (byte) 0x9a, 0x12,
                                  0x3e, (byte) 0x96, 0x70, 0x3d, 0x53, 0x69, (byte) 0xb6, 0x61,
                                  0x12, 0x06, (byte) 0xb4, (byte) 0xe7, 0x22, (byte) 0x83, (byte) 0x86, (byte) 0x97,
                                  0x17, (byte) 0xc9, (byte) 0xfd, 0x7b, 0x3f, (byte) 0x9e, 0x2e, 0x54,
                                  (byte) 0x8e, (byte) 0xfb, 0x18, 0x32, (byte) 0xf4, 0x0c, 0x53, (byte) 0xdc,
                                  0x08, (byte) 0xaa, (byte) 0xfe, (byte) 0x95, (byte) 0x99, (byte) 0xfd, (byte) 0xaf, 0x4c, 
                                  0x39, 0x15, 0x65, 0x2b, 0x02, 0x13, (byte) 0x91, (byte) 0x81,
                                  (byte) 0xc6, 0x23, (byte) 0x95, 0x46, (byte) 0xb7, (byte) 0xa6, (byte) 0xd9, (byte) 0xd5};
  private static final byte DHg512[] = {0x0f, 0x40, 0x08, 0x68, (byte) 0xfc, 0x6e, (byte) 0xfc, 0x12,
                                  0x60, (byte) 0xf9, 0x43, 0x53, (byte) 0xea, (byte) 0xcb, 0x49, (byte) 0xe3,
                                  0x14, 0x01, 0x04, 0x3a, 0x18, 0x12, (byte) 0x90, (byte) 0xb1,
                                  0x0f, 0x2e, (byte) 0x97, (byte) 0x80, (byte) 0xee, 0x74, (byte) 0x8c, (byte) 0x9a,
                                  0x00, 0x21, (byte) 0xfc, 0x59, 0x5f, 0x5d, 0x0d, (byte) 0xf0,
                                  0x05, (byte) 0x98, 0x1f, (byte) 0xdc, (byte) 0xab, (byte) 0xe8, (byte) 0xbf, (byte) 0x88,
                                  0x74, 0x17, (byte) 0xc0, 0x6c, 0x1f, 0x5b, (byte) 0xa6, (byte) 0x98,
                                  (byte) 0x8e, (byte) 0xf6, (byte) 0xb7, (byte) 0x93, 0x64, (byte) 0xb7, (byte) 0x8d, 0x05};
  private static final byte DHp768[] = {(byte) 0xeb, (byte) 0xb8, 0x0d, 0x12, 0x00, 0x3b, 0x6e, (byte) 0xbf,
                                  0x2e, 0x12, 0x70, 0x52, (byte) 0xb6, 0x69, (byte) 0xe5, 0x6d,
                                  0x73, 0x46, 0x2a, 0x15, (byte) 0xe0, 0x5c, 0x6d, 0x2e,
                                  (byte) 0xfe, 0x3c, 0x67, 0x16, (byte) 0xd0, (byte) 0xf8, (byte) 0xed, 0x4e, 
                                  0x35, (byte) 0xc0, (byte) 0xc2, 0x25, (byte) 0xe6, (byte) 0xdb, 0x74, (byte) 0xf0,
                                  0x5f, (byte) 0xb2, (byte) 0xe2, (byte) 0xc3, 0x0a, 0x4b, (byte) 0x82, (byte) 0xf1, 
                                  (byte) 0xaa, (byte) 0xcf, 0x09, (byte) 0xf9, 0x02, (byte) 0xa7, 0x06, 0x57,
                                  (byte) 0xb8, 0x48, 0x2f, (byte) 0xd0, 0x64, (byte) 0xaa, (byte) 0xb8, (byte) 0xf7,
                                  (byte) 0xfa, (byte) 0x8a, (byte) 0x91, (byte) 0x8b, (byte) 0xa7, 0x09, (byte) 0xcf,
                                  (byte) 0xdf, 0x2e, (byte) 0xcc, (byte) 0xa4, 0x1d, (byte) 0xac,
                                  (byte) 0x98, (byte) 0xe1, 0x10, (byte) 0xda, 0x7d, 0x0c, 0x28, (byte) 0xe7, 
                                  0x00, (byte) 0xbd, 0x49, 0x7e, 0x01,
                                  (byte) 0x9b, 0x16, (byte) 0xc7, 0x71, 0x3b, (byte) 0xf3};
  private static final byte DHg768[] = {0x37, 0x61, (byte) 0xfc, 0x16, (byte) 0xba, (byte) 0x64, (byte) 0xfa, 0x22,
                                  (byte) 0xa6, 0x39, (byte) 0x9a, 0x24, (byte) 0xb5, (byte) 0xdd, 0x64, (byte) 0xd8, 
                                  0x14, 0x39, 0x00, 0x0e, 0x34, (byte) 0xfc, (byte) 0xd9, (byte) 0x89,
                                  0x16, 0x33, (byte) 0xc6, 0x0a, (byte) 0xb7, (byte) 0x98, (byte) 0x9a, 0x79, 
                                  0x15, (byte) 0xa5, 0x41, (byte) 0xdf, (byte) 0xdb, 0x1b, 0x2d, 0x23,
                                  0x5d, 0x4a, (byte) 0x98, (byte) 0x87, 0x1a, 0x53, (byte) 0xa8, 0x74,
                                  0x17, (byte) 0xa3, (byte) 0xba, (byte) 0x8c, (byte) 0xae, 0x5f, 0x1a, 0x0a,
                                  0x70, (byte) 0xb9, 0x17, (byte) 0xf6, (byte) 0xa0, 0x15, (byte) 0xc2, 0x65,
                                  (byte) 0xd8, (byte) 0x8f, (byte) 0xc9, (byte) 0xa8, (byte) 0xde, 0x03, 0x4f, 0x53, 
                                  (byte) 0xd4, 0x61, (byte) 0x99, (byte) 0xbe, (byte) 0x98, 0x61,
                                  (byte) 0xbe, (byte) 0xbc, 0x00, 0x66, 0x1f, (byte) 0xd7, 
                                  (byte) 0xc7, 0x59, (byte) 0xd5, 0x63, (byte) 0x81, 0x6c,
                                  0x06, (byte) 0x84, (byte) 0xa3, 0x51, 0x1f, (byte) 0xc0};
  private static final byte DHp1024[] = {(byte) 0xaa, (byte) 0xc2, 0x2f, 0x53, 0x12, (byte) 0x8a, 0x12, 0x43,
                                  (byte) 0xa8, 0x22, 0x54, (byte) 0xc5, 0x21, 0x79, (byte) 0xd0, (byte) 0xbb,
                                  0x19, (byte) 0xef, 0x67, (byte) 0x8a, 0x32, (byte) 0xd3, 0x57, 0x43,
                                  0x21, 0x4b, (byte) 0x8e, (byte) 0x82, 0x12, (byte) 0xb6, 0x4c, (byte) 0xa8, 
                                  0x59, (byte) 0x87, (byte) 0xd7, 0x1e, 0x65, 0x70, 0x22, (byte) 0xd5,
                                  0x42, 0x11, (byte) 0xc9, 0x38, (byte) 0xf0, (byte) 0xb5, 0x28, 0x5f,
                                  (byte) 0x9b, (byte) 0xcb, 0x0b, 0x5b, (byte) 0x92, 0x48, (byte) 0x93, 0x34,
                                  0x48, (byte) 0xc6, 0x76, (byte) 0x8c, (byte) 0xd5, 0x03, 0x62, 0x69,
                                  (byte) 0xcc, 0x0c, (byte) 0xf5, (byte) 0xf1, 0x0b, (byte) 0x91, (byte) 0x98, 0x4f, 
                                  0x69, (byte) 0xb4, (byte) 0x8a, (byte) 0xd8, 0x2f, (byte) 0x9a,
                                  0x75, (byte) 0x9f, (byte) 0xb5, 0x67, (byte) 0xf7, (byte) 0xa7,
                                  (byte) 0xf7, 0x4f, 0x0a, 0x60, (byte) 0xda, (byte) 0xad, (byte) 0x8d, (byte) 0xc4,
                                  0x28, 0x5d, 0x1a, 0x36, 0x51, 0x36, 0x3a, (byte) 0xc5,
                                  0x7f, (byte) 0xbb, 0x63, (byte) 0xd2, (byte) 0xe6, (byte) 0xc5, (byte) 0xaf, (byte) 0xeb,
                                  (byte) 0xf1, 0x70, 0x33, (byte) 0xc9, (byte) 0xc0, (byte) 0xa8, (byte) 0xf8, 0x1f,
                                  (byte) 0xb0, (byte) 0xa4, (byte) 0xf1, (byte) 0xf8, 0x67, 0x4e, (byte) 0x90, 0x69,
                                  0x7b, (byte) 0xf3, (byte) 0xe7, 0x67};
  private static final byte DHg1024[] = {0x66, 0x50, (byte) 0xbc, (byte) 0xc6, (byte) 0xb5, (byte) 0xf2, (byte) 0xb8, (byte) 0x81,
                                  (byte) 0xb9, (byte) 0xbf, 0x58, (byte) 0x86, 0x14, 0x40, (byte) 0xd5, 0x23,
                                  (byte) 0x91, 0x20, 0x6f, 0x49, 0x6d, (byte) 0xe8, (byte) 0xce, 0x0b,
                                  0x06, (byte) 0x80, (byte) 0x8f, (byte) 0xa0, 0x3d, (byte) 0xcf, 0x60, (byte) 0x81,
                                  (byte) 0xdc, 0x3f, (byte) 0xa0, (byte) 0xa9, 0x5b, (byte) 0x9e, (byte) 0xa2, (byte) 0xbf,  
                                  (byte) 0xee, 0x44, (byte) 0xcc, (byte) 0xf7, (byte) 0x9b, (byte) 0x9a, (byte) 0x8a, (byte) 0x94,
                                  0x6a, 0x1b, (byte) 0xd5, 0x36, (byte) 0xd0, 0x29, 0x70, (byte) 0x80,
                                  0x36, (byte) 0xc5, (byte) 0xd1, (byte) 0xf2, (byte) 0xc8, (byte) 0xaa, (byte) 0x8a, 0x30, 
                                  0x64, 0x4d, 0x02, 0x13, (byte) 0x85, (byte) 0x91, (byte) 0x99, 0x4d,
                                  (byte) 0xa6, (byte) 0xcc, 0x3b, (byte) 0x90, (byte) 0x85, (byte) 0x8b, (byte) 0xdf, 0x73,
                                  0x42, (byte) 0x9f, (byte) 0xd6, (byte) 0x9a, (byte) 0xe4, (byte) 0x98, 0x19, 0x67, 
                                  (byte) 0xd9, 0x0a, 0x4d, 0x6e, (byte) 0xde, 0x1c, (byte) 0xca, 0x6e,
                                  0x02, 0x75, 0x16, (byte) 0x8c, (byte) 0x95, 0x45, (byte) 0xaa, (byte) 0xac,
                                  0x6f, (byte) 0xa6, (byte) 0xb3, 0x14, 0x27, (byte) 0xe9, 0x61, (byte) 0xbf,
                                  (byte) 0xa4, (byte) 0xb1, 0x50, 0x09, (byte) 0xe4, (byte) 0x89, 0x14, (byte) 0xfe,
                                  (byte) 0xd0, (byte) 0xa0, (byte) 0xa6, (byte) 0x89, (byte) 0xce, 0x6a, 0x2f, (byte) 0x91};
  private static final byte DHp2048[] = {(byte) 0xdb, 0x66, 0x02, (byte) 0xd6, (byte) 0x93, 0x75, (byte) 0xeb, 0x43,
                                    (byte) 0x8d, 0x0b, (byte) 0xcf, 0x7e, 0x71, (byte) 0x99, 0x16, 0x5f,
                                    (byte) 0xeb, 0x28, 0x67, 0x4c, 0x15, (byte) 0xcb, (byte) 0xa1, (byte) 0x90,
                                    0x4c, (byte) 0xa7, (byte) 0x81, 0x78, (byte) 0xff, 0x09, 0x2c, 0x79,
                                    (byte) 0xd2, 0x73, (byte) 0xab, (byte) 0x9a, (byte) 0xf8, 0x0d, 0x7e, (byte) 0xd6,
                                    0x58, (byte) 0xe6, 0x3d, 0x2c, 0x62, (byte) 0xd6, 0x1b, 0x0d,
                                    0x41, 0x3a, (byte) 0x9d, 0x31, 0x37, (byte) 0xb8, (byte) 0xcc, (byte) 0xdf,
                                    (byte) 0xa2, (byte) 0xf7, 0x3b, (byte) 0xb6, (byte) 0xd2, (byte) 0x97, (byte) 0xa9, (byte) 0xb4, 
                                    0x3e, (byte) 0xda, (byte) 0x83, 0x10, (byte) 0x97, (byte) 0xab, 0x7c, 0x62,
                                    (byte) 0xc7, (byte) 0xc8, 0x7b, (byte) 0xf2, (byte) 0xe8, 0x32, (byte) 0xa2, 0x39, 
                                    0x18, (byte) 0xdb, (byte) 0x8a, 0x06, (byte) 0xef, (byte) 0xa9,
                                    0x57, 0x3b, (byte) 0x87, 0x63, 0x44, (byte) 0xe0,
                                    0x33, 0x3a, 0x34, 0x0b, (byte) 0xfd, 0x2b,
                                    0x1b, 0x1f, 0x26, 0x7f, 0x03, 0x77,
                                    0x78, (byte) 0xcc, 0x6b, 0x64,
                                    0x53, 0x1b, 0x1e, 0x7a,
                                    (byte) 0xd5, 0x0a, (byte) 0xee, 0x25,
                                    (byte) 0xfe, (byte) 0x92, 0x10, 0x55,
                                    0x3c, 0x65, (byte) 0xd6, 0x55,
                                    0x70, (byte) 0xd4, 0x59, (byte) 0xaf,
                                    0x3e, 0x0f, (byte) 0xbd, (byte) 0xf1,
                                    (byte) 0x8e, (byte) 0xac, 0x71, 0x5a,
                                    (byte) 0xa1, 0x6e, 0x52, (byte) 0x99,
                                    0x05, 0x5d, (byte) 0xe8, 0x1b,
                                    (byte) 0x85, (byte) 0xa3, 0x05, 0x4d,
                                    0x4e, 0x1d, 0x7a, 0x3e,
                                    (byte) 0xf0, 0x78, (byte) 0xee, (byte) 0xe2,
                                    (byte) 0xbb, 0x68, (byte) 0xca, 0x17,
                                    0x01, 0x25, 0x06, 0x7f,
                                    0x33, (byte) 0xe9, (byte) 0xd2, 0x52,
                                    0x73, 0x20, (byte) 0x91, (byte) 0xc1,
                                    (byte) 0x90, 0x7a, 0x62, (byte) 0xc6,
                                    0x41, (byte) 0xfa, 0x60, 0x47,
                                    0x41, (byte) 0xcc, 0x35, 0x3c,
                                    (byte) 0xb6, 0x1c, (byte) 0xfa, 0x21,
                                    0x60, 0x52, (byte) 0xd4, 0x12,
                                    (byte) 0x85, 0x0c, 0x68, (byte) 0xe3,
                                    0x1b, 0x74, (byte) 0xf8, (byte) 0xe8,
                                    0x60, 0x4f, (byte) 0xc8, (byte) 0xd9,
                                    (byte) 0xb9, 0x07, (byte) 0xe3, (byte) 0x9a,
                                    (byte) 0xe9, 0x60, (byte) 0xa4, 0x17,
                                    0x19, (byte) 0x84, (byte) 0xc7, (byte) 0xef,
                                    (byte) 0x97, 0x67, (byte) 0x9c, 0x7a,
                                    (byte) 0xab, 0x76, (byte) 0xad, 0x04,
                                    0x37, 0x79, (byte) 0xa8, (byte) 0xda,
                                    (byte) 0x82, (byte) 0xfa, 0x2a, 0x75,
                                    (byte) 0xf9, 0x7e, (byte) 0xc7, (byte) 0xca,
                                    (byte) 0xff, (byte) 0x8c, 0x4e, 0x72,
                                    0x6c, (byte) 0xbd, 0x24, 0x41,
                                    0x55, (byte) 0xa6, 0x03, (byte) 0xa5,
                                    (byte) 0xf0, 0x34, (byte) 0xbe, 0x7b,
                                    0x14, (byte) 0x91, 0x63, 0x47};
  private static final byte DHg2048[] = {(byte) 0x8b, 0x56, 0x7a, (byte) 0xad, (byte) 0xea, 0x65, (byte) 0xd7, (byte) 0xcc,
                                    0x15, 0x3e, (byte) 0x86, (byte) 0xb0, (byte) 0x91, 0x3c, (byte) 0x8f, (byte) 0xa5,
                                    (byte) 0x93, 0x2e, (byte) 0x8f, (byte) 0x9d, (byte) 0xc2, (byte) 0x9d, 0x0f, (byte) 0x88,
                                    (byte) 0xfe, 0x25, (byte) 0xaa, 0x0c, 0x5d, (byte) 0x8c, (byte) 0xc1, 0x05,
                                    0x73, 0x23, (byte) 0xe4, 0x64, 0x71, (byte) 0xa3, (byte) 0xf2, 0x47,
                                    (byte) 0xbf, (byte) 0xa3, 0x77, (byte) 0xe6, (byte) 0xc2, 0x56, (byte) 0xd5, 0x1a,
                                    0x37, (byte) 0xdf, 0x39, 0x5d, 0x42, (byte) 0xbd, (byte) 0xb5, (byte) 0xca, 
                                    (byte) 0xb3, 0x22, 0x18, (byte) 0xc2, (byte) 0xdc, 0x05, (byte) 0x88, 0x29,
                                    0x6c, (byte) 0xea, 0x4b, (byte) 0xa1, (byte) 0xda, (byte) 0xc3, 0x55, 0x56,
                                    (byte) 0x86, 0x7a, 0x78, (byte) 0xb9, (byte) 0xdc, (byte) 0xae, 0x55, 0x0e,
                                    (byte) 0x95, (byte) 0xd2, (byte) 0xdd, (byte) 0xd5, (byte) 0xe3, 0x17, (byte) 0xa1, 0x3b,
                                    (byte) 0xb0, 0x21, 0x24, 0x25, 0x50, 0x2c, 0x38, 0x1f,
                                    (byte) 0xcb, (byte) 0xfa, (byte) 0x8f, (byte) 0xe1, (byte) 0xb5, (byte) 0xac, 0x3f, 0x1a,
                                    0x6a, 0x0b, (byte) 0xd0, 0x3c, 0x0a, (byte) 0x8b, (byte) 0xc3, 0x10,
                                    (byte) 0x99, (byte) 0xe2, 0x2c, (byte) 0xed, (byte) 0x92, 0x47, 0x7f, (byte) 0x96,
                                    (byte) 0xff, 0x38, (byte) 0xae, (byte) 0xca, 0x1c, 0x54, 0x41, 0x63,
                                    (byte) 0xde, 0x61, 0x76, 0x7d, 0x24, 0x3b, 0x33, 0x63,
                                    (byte) 0xb2, (byte) 0xff, 0x14, 0x15, 0x4d, (byte) 0xb0, 0x36, (byte) 0xa5,
                                    (byte) 0x9d, 0x4c, (byte) 0x92, (byte) 0xed, 0x78, 0x52, (byte) 0x8d, 0x29,
                                    0x36, 0x67, (byte) 0xeb, 0x26, 0x5e, 0x60,
                                    0x59, (byte) 0xd3, (byte) 0xb2, 0x77, 0x49, (byte) 0xc3,
                                    (byte) 0xf6, 0x49, 0x38, 0x0d,
                                    0x61, (byte) 0x98, (byte) 0x95, (byte) 0x9e,
                                    0x0f, 0x6b, 0x75, 0x2d,
                                    0x2e, 0x33, 0x36, (byte) 0xde,
                                    (byte) 0xe3, 0x09, (byte) 0xac, 0x20,
                                    0x56, (byte) 0xf7, (byte) 0xc3, (byte) 0x9d,
                                    0x7d, 0x2d, (byte) 0xa2, (byte) 0x85,
                                    0x4e, (byte) 0xac, 0x22, (byte) 0xda,
                                    (byte) 0xa7, 0x54, (byte) 0xb0, (byte) 0xee,
                                    0x51, (byte) 0xdc, (byte) 0xbe, (byte) 0x86,
                                    (byte) 0x95, (byte) 0x9e, (byte) 0xd4, (byte) 0xe2,
                                    0x34, 0x67, (byte) 0xad, 0x6b,
                                    (byte) 0x8c, (byte) 0xfd, (byte) 0xd6, 0x32,
                                    0x4e, 0x7e, (byte) 0x83, (byte) 0xd4,
                                    0x48, (byte) 0xfd, 0x27, (byte) 0xd8,
                                    0x25, (byte) 0xdb, 0x4c, (byte) 0xd5,
                                    0x00, 0x2e, 0x67, 0x0a,
                                    (byte) 0xf8, 0x2d, (byte) 0xd2, (byte) 0xc4,
                                    (byte) 0xd4, 0x35, 0x34, (byte) 0x91,
                                    0x71, (byte) 0xe2, (byte) 0xfa, 0x4c,
                                    (byte) 0xf7, 0x01, (byte) 0xc0, 0x03,
                                    0x2f, (byte) 0xbe, 0x59, (byte) 0xd6,
                                    (byte) 0xe2, (byte) 0xab, 0x00, (byte) 0xeb};

  /** Default 512-2048 bit Diffie-Hellman (x942) prime, base and subprime. */
  // CAUTION: this byte-arrays are two's complement coded (i.e. they are signed).
  private static final byte X942DHg512[] = {0x7e, 0x13, 0x66, (byte) 0xf1, (byte) 0xa2, (byte) 0xd2, 0x6d, (byte) 0x95,
                                   (byte) 0xd9, (byte) 0xe5, (byte) 0x8c, 0x68, (byte) 0x81, 0x75, (byte) 0xf5, (byte) 0xaa,  
                                   0x66, (byte) 0xda, (byte) 0xf7, 0x2a, 0x3d, (byte) 0xd8, 0x14, 0x59,
                                   0x63, (byte) 0xf0, 0x2e, (byte) 0xd9, (byte) 0xbb, (byte) 0x92, 0x57, (byte) 0x86,
                                   (byte) 0x8f, (byte) 0xb7, (byte) 0xd9, (byte) 0x84, (byte) 0xc1, 0x56, 0x7a, 0x48,
                                   0x2b, (byte) 0x89, 0x54, 0x57, (byte) 0xa8, 0x26, (byte) 0x91, 0x13,
                                   0x24, 0x4e, (byte) 0xc8, (byte) 0x9b, 0x09, (byte) 0x82,
                                   0x47, (byte) 0xc3, 0x26, 0x76, 0x6d, (byte) 0xfd, 0x08, (byte) 0x82,
                                   (byte) 0xce, 0x41};
  private static final byte X942DHp512[] = {(byte) 0xbd, 0x2e, 0x39, (byte) 0x8d,
                                            0x40, (byte) 0x85, (byte) 0xb9, (byte) 0x88,
                                            0x74, 0x7b, (byte) 0x9b, (byte) 0xf9,
                                            0x16, 0x59, (byte) 0x87, 0x6a,
                                            0x2a, (byte) 0xb8, (byte) 0xed, (byte) 0xd0,
                                            (byte) 0x8e, 0x61, 0x1d, 0x70,
                                            (byte) 0xa8, (byte) 0xed, (byte) 0xd2, 0x48,
                                            (byte) 0x8d, 0x07, (byte) 0xdd, 0x07,
                                            0x3f, 0x69, 0x0a, 0x09,
                                            (byte) 0xe1, (byte) 0xf3, (byte) 0xc3,
                                            (byte) 0xa1, (byte) 0xfb, (byte) 0xdf, 
                                            (byte) 0xad, (byte) 0xcf, (byte) 0x9f,
                                            0x43, (byte) 0x8a, 0x67, (byte) 0xfa,
                                            0x4e, 0x04, (byte) 0x90, 0x0d,
                                            (byte) 0xfc, 0x4b, 0x01, (byte) 0xce,            
                                            (byte) 0xbe, 0x73, 0x42, (byte) 0xe8,
                                            0x04, 0x3d, (byte) 0xeb};
  private static final byte X942DHq512[] = {0x0d, (byte) 0x8e, (byte) 0xc3, 0x5c, 
                                            (byte) 0xbf, (byte) 0xc1, 0x72, (byte) 0xe0,
                                            (byte) 0x80, 0x27, (byte) 0xb4, 0x2d,
                                            (byte) 0x92, 0x20, (byte) 0xff, 0x4e,
                                            (byte) 0x95, (byte) 0xca, 0x2f, 0x4b,
                                            (byte) 0xed, (byte) 0xea, (byte) 0xe4, 0x1f,
                                            0x55, 0x12, 0x3e, 0x29,
                                            0x63, 0x00, 0x4f, 0x53,
                                            (byte) 0xed, (byte) 0xe5, (byte) 0xa8, 0x18,
                                            (byte) 0xd7, (byte) 0xef};
  private static final byte X942DHg768[] = {(byte) 0x89, (byte) 0xc3, (byte) 0x82, (byte) 0xd7,
                                            0x0d, 0x22, 0x1a, 0x1b,  
                                            0x2a, 0x66, 0x51, 0x29,
                                            (byte) 0xb6, 0x35, 0x0b, (byte) 0xe9,
                                            0x63, 0x5b, (byte) 0xf6, (byte) 0xbf,
                                            0x16, 0x6a, (byte) 0xe6, (byte) 0xdd,
                                            (byte) 0x9a, 0x2e, (byte) 0xdb, (byte) 0xf9,
                                            0x09, 0x06, (byte) 0xfa, 0x44,
                                            (byte) 0xed, (byte) 0xc4, 0x78, (byte) 0x96,
                                            0x55, (byte) 0xd7, 0x62, (byte) 0xde,
                                            (byte) 0xda, 0x5e, (byte) 0xc3, 0x65,
                                            (byte) 0x80, (byte) 0xfd, (byte) 0xc5, (byte) 0xdc,
                                            (byte) 0xb6, 0x06, (byte) 0xeb, (byte) 0xaa,
                                            (byte) 0x84, 0x16, 0x14, (byte) 0x91,
                                            (byte) 0xa9, (byte) 0xc5, 0x52, 0x2d,
                                            0x2e, 0x5f, (byte) 0xf9, (byte) 0xb8,
                                            (byte) 0xd0, 0x6e, (byte) 0xb9, 0x5d,
                                            0x72, 0x20, 0x02, (byte) 0xf7,
                                            (byte) 0xaa, 0x16, 0x0c, 0x62,
                                            (byte) 0xa9, (byte) 0x9a, (byte) 0xee, 0x03,
                                            0x6b, (byte) 0xde, 0x67, (byte) 0xd2,
                                            0x45, (byte) 0x89, (byte) 0xdd, 0x6e,
                                            (byte) 0x8d, 0x11, (byte) 0xe3, (byte) 0xa8,
                                            0x5a, 0x53, 0x6b, 0x53};
  private static final byte X942DHp768[] = {(byte) 0xe8, (byte) 0xba, 0x7a, (byte) 0xa1,
                                            (byte) 0xb4, 0x72, 0x57, 0x1a,
                                            (byte) 0xbe, (byte) 0xb3, (byte) 0xc1, 0x68,
                                            0x6e, (byte) 0xba, 0x54, 0x4b,
                                            (byte) 0xd5, 0x46, (byte) 0x8a, (byte) 0xd8,
                                            0x29, 0x60, 0x6b, 0x0d,
                                            (byte) 0x8b, (byte) 0xaa, 0x18, 0x01,
                                            0x71, 0x19, 0x2e, (byte) 0xf8,
                                            0x6f, 0x12, 0x44, (byte) 0xf4,
                                            (byte) 0xfb, 0x53, (byte) 0xfe, (byte) 0xe9,
                                            0x13, (byte) 0xa6, (byte) 0xd9, (byte) 0xaf,
                                            (byte) 0x83, 0x5e, (byte) 0x89, (byte) 0xa5,
                                            0x1c, (byte) 0x8c, 0x27, 0x3b,
                                            0x37, 0x32, (byte) 0x84, 0x6e,
                                            (byte) 0x90, 0x0a, (byte) 0xa7, (byte) 0xbb,
                                            (byte) 0x8c, 0x47, 0x2f, (byte) 0xb4,
                                            (byte) 0x91, (byte) 0xb0, 0x65, (byte) 0xc6,
                                            (byte) 0xe7, 0x36, 0x2e, 0x24,
                                            (byte) 0xb9, 0x08, 0x14, (byte) 0xd7,
                                            0x16, 0x09, (byte) 0xee, (byte) 0xac,
                                            0x66, (byte) 0xf5, 0x14, (byte) 0xae,
                                            0x49, 0x3f, 0x05, (byte) 0xb9,
                                            0x66, (byte) 0x8e, (byte) 0xcd, (byte) 0xd4,
                                            0x0f, 0x7b, 0x4f, (byte) 0xbb};
  private static final byte X942DHq768[] = {0x0e, (byte) 0x9a, (byte) 0xe7, 0x5d,
                                            (byte) 0xd6, 0x44, 0x27, (byte) 0xef,
                                            (byte) 0xe5, 0x22, (byte) 0xa8, 0x2e,
                                            0x73, (byte) 0xc2, (byte) 0xe4, 0x3e,
                                            0x03, 0x3c, 0x53, (byte) 0xe0,
                                            (byte) 0xbb, (byte) 0xce, (byte) 0x9e, (byte) 0xca,  
                                            (byte) 0x8d, (byte) 0xf8, 0x58, 0x37,
                                            (byte) 0xc6, (byte) 0x8b, 0x11, 0x31,
                                            (byte) 0xd6, 0x4c, (byte) 0x9f, (byte) 0xe7,
                                            (byte) 0xa3, 0x31};
  private static final byte X942DHg1024[] = {0x7c, (byte) 0x94, 0x7b, 0x38,
                                             (byte) 0xd1, 0x40, 0x11, (byte) 0xee,
                                             (byte) 0xc6, (byte) 0x96, (byte) 0xd8, 0x0e,
                                             (byte) 0x8d, 0x72, 0x2c, (byte) 0xb4,
                                             0x3a, 0x6c, (byte) 0xae, 0x35,
                                             0x6d, 0x20, 0x6a, 0x3a,
                                             (byte) 0xe3, 0x43, 0x2d, 0x62,
                                             0x37, (byte) 0xe4, (byte) 0x83, (byte) 0xd5, 
                                             (byte) 0xa3, 0x7f, (byte) 0x94, (byte) 0x83,
                                             0x67, 0x56, 0x6c, 0x1c,
                                             (byte) 0xda, (byte) 0xae, (byte) 0xb0, (byte) 0xf7,
                                             (byte) 0x9c, (byte) 0x88, 0x6f, 0x26,
                                             (byte) 0xc5, 0x0a, 0x74, 0x45,
                                             0x6b, 0x40, (byte) 0xcc, 0x3b,
                                             0x61, 0x5a, 0x5a, (byte) 0x88,
                                             0x3b, 0x2c, (byte) 0x84, 0x1f,
                                             0x47, 0x1b, 0x05, (byte) 0xe7,
                                             0x73, 0x42, 0x31, (byte) 0x94,             
                                             (byte) 0xfe, 0x4d, 0x3b, 0x76,
                                             (byte) 0xb4, 0x3a, 0x05, 0x58,
                                             (byte) 0x9f, (byte) 0x8b, 0x3c, (byte) 0xf1,
                                             0x4d, (byte) 0xdf, (byte) 0x92, (byte) 0x8e,
                                             0x11, 0x22, (byte) 0x95, 0x1c,
                                             (byte) 0xe0, 0x79, 0x6d, 0x25,
                                             (byte) 0xaf, (byte) 0xbd, 0x5e, (byte) 0x96,
                                             0x4b, (byte) 0xaa, (byte) 0xd5, (byte) 0xd3,
                                             (byte) 0xc0, (byte) 0xab, 0x21, (byte) 0xd3,
                                             0x61, (byte) 0xa6, (byte) 0xd9, 0x21,
                                             0x3e, 0x73, (byte) 0x88, 0x09,
                                             0x08, (byte) 0xf5, 0x52, (byte) 0xbc,
                                             (byte) 0xa8, (byte) 0x8d, 0x1d, (byte) 0xdc,
                                             (byte) 0xf7, 0x23, (byte) 0xb8, 0x5a};
  private static final byte X942DHp1024[] = {(byte) 0xe5, (byte) 0xeb, (byte) 0x86, 0x65,
                                             0x7a, (byte) 0xb3, 0x5f, 0x0b,
                                             (byte) 0xc6, 0x1d, (byte) 0xf0, (byte) 0x8e,
                                             (byte) 0xfe, (byte) 0xfb, (byte) 0xf4, (byte) 0xf1,
                                             (byte) 0x82, 0x4d, 0x5e, (byte) 0xeb,
                                             (byte) 0xb6, 0x48, 0x3b, 0x4e,
                                             (byte) 0xa0, 0x43, (byte) 0xd0, 0x1f,
                                             (byte) 0xde, (byte) 0xcb, (byte) 0x8e, (byte) 0xfc,
                                             (byte) 0x87, (byte) 0xad, 0x52, 0x10,
                                             (byte) 0x82, 0x4f, 0x54, 0x1e,
                                             (byte) 0x95, (byte) 0xcd, 0x21, 0x36,
                                             (byte) 0xbf, (byte) 0xcd, 0x54, 0x69,
                                             (byte) 0xfd, (byte) 0x82, (byte) 0xf7, 0x74,
                                             0x75, (byte) 0x84, (byte) 0xa0, 0x14,
                                             0x71, 0x64, (byte) 0x97, (byte) 0x9a,
                                             0x04, 0x67, (byte) 0xcb, 0x30,
                                             0x0a, (byte) 0xb7, (byte) 0xcd, 0x06,
                                             0x7f, 0x79, 0x09, (byte) 0x8b,
                                             (byte) 0x91, (byte) 0xdc, (byte) 0x91, (byte) 0xd6,             
                                             (byte) 0x98, 0x1d, (byte) 0xd7, 0x17,
                                             (byte) 0xf3, (byte) 0xc6, (byte) 0xd3, 0x07,
                                             0x49, (byte) 0xba, 0x52, 0x3c,
                                             0x74, (byte) 0x81, (byte) 0x83, 0x1d,
                                             (byte) 0x8c, (byte) 0xe6, 0x33, (byte) 0xe3,
                                             0x08, 0x3b, (byte) 0xa4, 0x27,
                                             (byte) 0x9a, (byte) 0xe2, (byte) 0xe5, 0x11,
                                             0x2e, 0x42, 0x26, (byte) 0xcf,
                                             (byte) 0x9f, 0x13, (byte) 0xed, (byte) 0x9c,
                                             (byte) 0xef, (byte) 0xb2, (byte) 0xb1, 0x03,
                                             0x26, (byte) 0x9c, 0x20, (byte) 0xd8,
                                             (byte) 0xb1, 0x4d, 0x6c, 0x1c,
                                             (byte) 0xd8, (byte) 0xd2, (byte) 0xcd, (byte) 0xf3};
  private static final byte X942DHq1024[] = {0x0a, 0x46, (byte) 0xbb, (byte) 0x97,
                                             (byte) 0xa1, 0x34, 0x4a, 0x5a,
                                             (byte) 0xaa, (byte) 0xd7, 0x22, 0x56,
                                             0x56, 0x0a, (byte) 0x9c, 0x79,
                                             (byte) 0xa1, (byte) 0xb7, 0x1e, (byte) 0xb3,
                                             (byte) 0xc3, 0x3c, 0x66, 0x66,             
                                             (byte) 0x9c, (byte) 0xef, 0x1b, (byte) 0x83,
                                             0x0b, (byte) 0xbb, (byte) 0xab, 0x64,
                                             (byte) 0xd7, 0x24, 0x3f, (byte) 0xa6,
                                             0x77, (byte) 0x97};
  private static final byte X942DHg2048[] = {(byte) 0x85, (byte) 0xb5, 0x57, 0x56,
                                             (byte) 0xb3, 0x62, 0x7e, (byte) 0xbb,
                                             0x1a, (byte) 0xf7, 0x4a, 0x62,
                                             (byte) 0xf3, (byte) 0xca, 0x55, (byte) 0xdc,
                                             (byte) 0xcf, 0x6c, (byte) 0xa1, 0x29,
                                             0x71, 0x08, 0x71, 0x41,
                                             0x6f, (byte) 0xfc, 0x22, 0x71,
                                             (byte) 0xf1, (byte) 0xe5, 0x26, (byte) 0xff,
                                             0x4e, 0x1a, 0x7a, 0x38,
                                             0x60, (byte) 0x85, (byte) 0xa5, 0x67,
                                             0x2b, 0x68, (byte) 0xc1, 0x51,             
                                             (byte) 0xae, 0x5c, 0x50, (byte) 0xa9,
                                             (byte) 0xf0, 0x3c, (byte) 0xdb, (byte) 0xda,
                                             0x58, (byte) 0x8b, 0x25, (byte) 0xa2,
                                             (byte) 0xaa, 0x63, 0x73, 0x39,
                                             (byte) 0xd4, (byte) 0xda, (byte) 0x87, 0x40,
                                             (byte) 0x9a, (byte) 0xac, (byte) 0xf8, (byte) 0xc5,
                                             0x33, (byte) 0xc8, (byte) 0xbc, 0x59,
                                             0x23, (byte) 0xcc, (byte) 0xa5, 0x64,
                                             0x47, (byte) 0xee, 0x7a, (byte) 0xa7,
                                             0x11, 0x6c, (byte) 0xe6, 0x75,
                                             (byte) 0xfd, 0x4c, 0x0a, 0x43,
                                             (byte) 0xe3, (byte) 0xd4, 0x78, (byte) 0xc5,
                                             (byte) 0xb6, (byte) 0xab, (byte) 0xf8, 0x11,
                                             (byte) 0xf9, 0x09, 0x10, 0x58,
                                             0x75, 0x60, (byte) 0xb4, 0x28,
                                             0x23, 0x22, 0x49, (byte) 0xaa,
                                             0x23, (byte) 0x86, (byte) 0xd1, 0x53,
                                             0x48, (byte) 0xaf, 0x05, (byte) 0xb3,
                                             (byte) 0xbe, 0x20, (byte) 0xdc, (byte) 0xf4,
                                             0x27, (byte) 0xa6, 0x45, 0x20,
                                             (byte) 0xcc, (byte) 0x98, (byte) 0x97, 0x11,
                                             0x4c, 0x18, (byte) 0xdb, (byte) 0x9d,
                                             (byte) 0xb3, 0x0b, 0x64, 0x5a,
                                             (byte) 0xb3, (byte) 0x85, (byte) 0xa2, 0x64,                   
                                             (byte) 0x88, 0x04, (byte) 0xe6, 0x7e,
                                             0x7a, (byte) 0xba, (byte) 0xe0, 0x7a,
                                             (byte) 0x9e, (byte) 0xa5, (byte) 0x9d, (byte) 0x85,
                                             0x7e, 0x0e, (byte) 0x82, (byte) 0xd1,             
                                             0x04, (byte) 0xaa, (byte) 0xc0, (byte) 0xae,
                                             (byte) 0xc7, (byte) 0xd8, 0x70, 0x57,
                                             0x64, 0x32, 0x60, (byte) 0x92,
                                             0x57, (byte) 0x96, 0x36, (byte) 0xa2,
                                             0x27, 0x78, 0x1f, (byte) 0x93,
                                             (byte) 0xed, 0x7e, 0x30, 0x47,
                                             0x60, (byte) 0xbf, (byte) 0xbe, (byte) 0xa2,
                                             0x65, 0x23, (byte) 0x84, (byte) 0x8f,
                                             (byte) 0x96, (byte) 0xb2, (byte) 0x9b, (byte) 0xaa,      
                                             0x07, 0x6d, (byte) 0xfd, 0x49,
                                             (byte) 0x99, (byte) 0xf3, (byte) 0xab, (byte) 0x90,
                                             0x4b, (byte) 0xef, (byte) 0xdf, 0x63,
                                             (byte) 0xb5, (byte) 0xb9, 0x33, (byte) 0xde,
                                             (byte) 0xa0, (byte) 0xfe, 0x72, (byte) 0xa1,
                                             (byte) 0xd2, (byte) 0xbd, (byte) 0x88, 0x33,
                                             0x16, (byte) 0x90, 0x20, (byte) 0x97,
                                             (byte) 0xa8, (byte) 0x94, (byte) 0xca, 0x0a,
                                             (byte) 0xbb, (byte) 0xfc, 0x52, 0x19,
                                             0x06, 0x41, (byte) 0xdd, (byte) 0xba,
                                             (byte) 0xb0, 0x4e, (byte) 0x85, 0x7a,
                                             (byte) 0xe6, (byte) 0xfb, (byte) 0xaa, 0x45,
                                             (byte) 0xf3, (byte) 0xe8, (byte) 0xd3, (byte) 0x9b,      
                                             0x4d, 0x54, 0x40, 0x6c,
                                             (byte) 0x87, (byte) 0x9b, (byte) 0xda, 0x68,
                                             0x36, (byte) 0xbb, (byte) 0x8d, (byte) 0xed};
  private static final byte X942DHp2048[] = {(byte) 0xb6, 0x5e, 0x29, (byte) 0xe2,
                                             (byte) 0xbc, 0x0c, 0x47, (byte) 0xaa,
                                             (byte) 0xb8, 0x54, (byte) 0xb1, (byte) 0x8b,
                                             0x12, 0x31, 0x42, (byte) 0xaa,
                                             0x0a, (byte) 0xca, (byte) 0xce, (byte) 0x8c,
                                             0x35, 0x5f, (byte) 0x87, 0x38,
                                             0x61, 0x01, (byte) 0xa1, (byte) 0xe8,
                                             0x42, (byte) 0xa5, 0x5a, 0x17,
                                             0x05, (byte) 0xae, (byte) 0xd8, (byte) 0x8b,
                                             (byte) 0x81, 0x22, (byte) 0xa6, (byte) 0xe8,
                                             0x2c, 0x19, (byte) 0xd4, (byte) 0x8f,
                                             0x31, (byte) 0xbf, 0x6f, 0x24,
                                             (byte) 0xf7, 0x64, (byte) 0xf4, (byte) 0x9f,
                                             (byte) 0x9e, (byte) 0x9f, (byte) 0xfd, (byte) 0xdc,
                                             0x2d, 0x18, (byte) 0xb5, (byte) 0xa1,
                                             (byte) 0xe5, 0x66, 0x73, (byte) 0xcb,
                                             (byte) 0xb1, 0x70, 0x4e, 0x79,
                                             (byte) 0xed, (byte) 0xe5, 0x5b, (byte) 0x9c,
                                             (byte) 0xee, 0x12, 0x20, 0x7a,
                                             (byte) 0xd6, 0x42, 0x18, (byte) 0xda,              
                                             0x2a, 0x72, 0x27, 0x5e,
                                             (byte) 0xaa, (byte) 0x87, 0x17, 0x66,
                                             0x6b, (byte) 0xd7, 0x34, (byte) 0xb6,
                                             (byte) 0xf0, 0x59, 0x42, (byte) 0xc1,
                                             0x1b, (byte) 0xbe, (byte) 0xa9, 0x6c,
                                             (byte) 0xcd, 0x61, (byte) 0x8e, 0x15,
                                             (byte) 0xa0, (byte) 0xa4, (byte) 0xf9, 0x5d,
                                             0x7d, 0x2a, 0x7e, 0x0a,
                                             0x3b, 0x09, 0x15, 0x63,
                                             0x4e, (byte) 0x8e, 0x3d, 0x56,
                                             0x44, 0x42, 0x45, (byte) 0xee,              
                                             (byte) 0xdf, 0x4e, 0x3a, 0x1b,
                                             (byte) 0x8c, 0x5d, (byte) 0xae, 0x7a,
                                             0x68, 0x3c, (byte) 0xc7, (byte) 0xff,
                                             0x32, 0x7d, 0x6d, 0x6a,
                                             (byte) 0xbc, 0x2f, 0x2a, 0x3c,
                                             (byte) 0xe3, 0x62, 0x76, (byte) 0xbc,
                                             0x08, 0x2f, (byte) 0xd2, 0x64,
                                             (byte) 0xb1, (byte) 0xba, 0x50, (byte) 0xc3,
                                             (byte) 0xe9, (byte) 0xf4, 0x3b, 0x78,
                                             (byte) 0xa2, 0x37, (byte) 0xd8, (byte) 0xc9,
                                             (byte) 0xf6, 0x16, 0x49, (byte) 0xd9,
                                             (byte) 0xe4, 0x58, (byte) 0xcc, (byte) 0xa1,         
                                             0x25, (byte) 0xba, 0x18, 0x3f,
                                             (byte) 0xd9, 0x15, (byte) 0xfd, 0x23,
                                             0x4a, 0x16, 0x63, (byte) 0xeb,
                                             (byte) 0x8b, (byte) 0xde, 0x64, 0x2c,
                                             0x6b, (byte) 0xc2, 0x57, (byte) 0x82,
                                             0x53, (byte) 0xfe, 0x15, 0x20,
                                             0x1c, 0x57, 0x13, 0x56,
                                             0x1b, 0x31, (byte) 0xb3, 0x2a,
                                             (byte) 0xdd, 0x09, 0x76, 0x1d,
                                             (byte) 0xb3, (byte) 0xbd, 0x4e, (byte) 0xdf,
                                             (byte) 0x8a, (byte) 0xd3, (byte) 0xd0, (byte) 0x9b,         
                                             (byte) 0xc0, (byte) 0x8e, (byte) 0x86, 0x55,
                                             0x7d, 0x31, 0x49, (byte) 0x90,
                                             (byte) 0x89, (byte) 0xd1, 0x53, 0x53,
                                             (byte) 0xf5, (byte) 0xd9, 0x38, (byte) 0xdb,
                                             (byte) 0xac, (byte) 0xb2, 0x3b, 0x2a,
                                             (byte) 0xef, 0x7c, (byte) 0xb9, (byte) 0xc9,
                                             (byte) 0xcd, 0x3f, 0x30, 0x29,
                                             0x11, (byte) 0xc9, (byte) 0xbb, 0x44,
                                             0x4e, 0x57, (byte) 0x9f, (byte) 0x80,
                                             0x4a, (byte) 0xe7, (byte) 0xa3, (byte) 0xd9};
  private static final byte X942DHq2048[] = {0x0d, (byte) 0xf1, (byte) 0xfd, (byte) 0xa4,
                                             (byte) 0xad, 0x2a, (byte) 0xdc, (byte) 0xb1,
                                             0x25, 0x74, 0x24, 0x3b,
                                             (byte) 0xe3, (byte) 0xfe, (byte) 0xb2, (byte) 0xa1,
                                             0x20, (byte) 0xbe, (byte) 0xb2, (byte) 0x85,
                                             0x48, (byte) 0xd9, 0x57, 0x62,
                                             0x13, 0x23, 0x76, (byte) 0xdd,
                                             0x3e, 0x7c, (byte) 0xf2, (byte) 0x9f,
                                             0x31, (byte) 0xed, 0x64, 0x11,
                                             0x63, (byte) 0xab};

  /** Default 512-1024bit DSA prime, base, and subprime. */
  // CAUTION: this byte-arrays are two's complement coded (i.e. they are signed).
  private static final byte DSAp512[] = {(byte) 0xc1, 0x6c, (byte) 0xba, (byte) 0xd3,
                                         0x4d, 0x47, 0x5e, (byte) 0xc5,
                                         0x39, 0x66, (byte) 0x95, (byte) 0xd6,
                                         (byte) 0x94, (byte) 0xbc, (byte) 0x8b, (byte) 0xc4,
                                         0x7e, 0x59, (byte) 0x8e, 0x23,
                                         (byte) 0xb5, (byte) 0xa9, (byte) 0xd7, (byte) 0xc5,
                                         (byte) 0xce, (byte) 0xc8, 0x2d, 0x65,
                                         (byte) 0xb6, (byte) 0x82, 0x7d, 0x44,
                                         (byte) 0xe9, 0x53, 0x78, 0x48,
                                         0x47, 0x30, (byte) 0xc0, (byte) 0xbf,
                                         (byte) 0xf1, (byte) 0xf4, (byte) 0xcb, 0x56,
                                         (byte) 0xf4, 0x7c, 0x6e, 0x51,
                                         0x05, 0x4b, (byte) 0xe8, (byte) 0x92,
                                         0x00, (byte) 0xf3, 0x0d,
                                         0x43, (byte) 0xdc, 0x4f, (byte) 0xef,
                                         (byte) 0x96, 0x24, (byte) 0xd4, 0x66,
                                         0x5b};
  private static final byte DSAq512[] = {(byte) 0xb7, (byte) 0xb8, 0x10, (byte) 0xb5,
                                         (byte) 0x8c, 0x09, 0x34, (byte) 0xf6,
                                         0x42, (byte) 0x87, (byte) 0x8f, 0x36,
                                         0x0b, (byte) 0x96, (byte) 0xd7, (byte) 0xcc,
                                         0x26, (byte) 0xb5, 0x3e, 0x4d};
  private static final byte DSAg512[] = {0x4c, 0x53, (byte) 0xc7, 0x26,
                                         (byte) 0xbd, (byte) 0xbf, (byte) 0xbb, (byte) 0xa6,
                                         0x54, (byte) 0x9d, 0x7e, 0x73,
                                         0x19, 0x39, (byte) 0xc6, (byte) 0xc9,
                                         0x3a, (byte) 0x86, (byte) 0x9a, 0x27,
                                         (byte) 0xc5, (byte) 0xdb, 0x17, (byte) 0xba,
                                         0x3c, (byte) 0xac, 0x58, (byte) 0x9d,
                                         0x7b, 0x3e, 0x00, 0x3f,
                                         (byte) 0xa7, 0x35, (byte) 0xf2, (byte) 0x90,
                                         (byte) 0xcf, (byte) 0xd0, 0x7a, 0x3e,
                                         (byte) 0xf1, 0x0f, 0x35, 0x15,
                                         0x5f, 0x1a, 0x2e, (byte) 0xf7,
                                         0x03, 0x35, (byte) 0xaf, 0x7b,
                                         0x6a, 0x52, 0x11, (byte) 0xa1,
                                         0x10, 0x35, 0x18, (byte) 0xfb,
                                         (byte) 0xa4, 0x4e, (byte) 0x97,
                                         0x18};
  private static final byte DSAp768[] = {(byte) 0xe4, (byte) 0xfd, (byte) 0xbd, (byte) 0xec,
                                         0x27, 0x3a, (byte) 0xb8, (byte) 0x86,
                                         0x2e, 0x27, 0x6d, 0x5f,
                                         (byte) 0xee, 0x67, 0x48, (byte) 0xb2,
                                         0x3f, (byte) 0xcc, 0x72, 0x65,
                                         (byte) 0xff, (byte) 0xc6, 0x00, (byte) 0xcd,
                                         0x01, (byte) 0xe0, 0x33, 0x68,
                                         (byte) 0xaa, (byte) 0xb5, 0x48, 0x72,
                                         (byte) 0xaa, 0x6c, (byte) 0x98, (byte) 0xf4,
                                         (byte) 0xd7, (byte) 0x96, (byte) 0xbb, 0x7d,
                                         (byte) 0x90, (byte) 0xcc, (byte) 0xb3, 0x6a,
                                         0x45, (byte) 0xf5, 0x5a, 0x05,
                                         (byte) 0xbb, (byte) 0xa0, 0x6d, (byte) 0xdd,
                                         (byte) 0xd5, 0x3d, 0x1b, 0x41,
                                         0x19, 0x60, (byte) 0xda, 0x09,
                                         0x6f, (byte) 0xac, 0x07, 0x5f,
                                         0x28, 0x33, (byte) 0xbf, (byte) 0x8f,
                                         0x17, 0x3b, (byte) 0xea, (byte) 0x96,
                                         (byte) 0xca, 0x53, 0x02, 0x6a,
                                         0x43, (byte) 0xb1, 0x7c, (byte) 0x9c,
                                         0x00, (byte) 0xfd, 0x51, (byte) 0xb6,
                                         (byte) 0x9e, (byte) 0xa4, 0x04, (byte) 0xc0,
                                         (byte) 0xd6, 0x09, 0x6b, (byte) 0xaa,
                                         0x65, 0x4b, (byte) 0xdd, 0x2b};
  private static final byte DSAq768[] = {(byte) 0x83, (byte) 0xdc, (byte) 0x95, (byte) 0xb2,
                                         0x05, 0x6a, 0x69, (byte) 0xa4,
                                         (byte) 0xe3, (byte) 0x88, 0x17, 0x72,
                                         (byte) 0xb3, 0x04, 0x6a, 0x77,
                                         0x02, 0x1a, 0x7d, 0x69};
  private static final byte DSAg768[] = {0x62, (byte) 0xf9, 0x74, 0x5a,
                                         0x06, (byte) 0xfb, 0x0f, (byte) 0xa3,
                                         (byte) 0xa9, 0x4e, (byte) 0xb6, (byte) 0xe6,
                                         (byte) 0xd8, (byte) 0xfd, 0x4e, (byte) 0xc8,
                                         0x1c, (byte) 0xe0, 0x4b, 0x1a,
                                         0x66, (byte) 0xf4, (byte) 0xc2, (byte) 0xe7,
                                         (byte) 0xe0, (byte) 0xfc, 0x2b, 0x74,
                                         0x51, 0x25, 0x29, (byte) 0xd3,
                                         0x38, 0x16, (byte) 0xc2, (byte) 0xa6,
                                         (byte) 0xbf, (byte) 0x90, 0x3a, 0x17,
                                         (byte) 0xe8, 0x40, 0x66, 0x42,
                                         (byte) 0xea, 0x4c, (byte) 0xf2, (byte) 0x9e,
                                         0x7f, (byte) 0xd6, (byte) 0xd1,
                                         0x2e, 0x16, 0x73, 0x4f,
                                         0x06, 0x53, 0x5b, (byte) 0xfb,
                                         (byte) 0xd1, (byte) 0xa6, 0x1c, 0x36,
                                         (byte) 0xf1, 0x28, (byte) 0xba, (byte) 0xf4,
                                         0x7a, 0x1e, 0x62, 0x0d,
                                         (byte) 0xfa, (byte) 0xdc, (byte) 0xf5, 0x6c,
                                         0x76, (byte) 0xe4, (byte) 0x8c, 0x47,
                                         (byte) 0x9c, (byte) 0xc2, 0x0c, 0x2b,
                                         (byte) 0xfb, (byte) 0xb3, 0x6f, (byte) 0xaa,
                                         (byte) 0x8c, 0x36, (byte) 0x83, 0x4e,
                                         (byte) 0x96, (byte) 0xc8, 0x44, 0x20,
                                         (byte) 0xd0};
  private static final byte DSAp1024[] = {(byte) 0x82, 0x7d, (byte) 0xd4, (byte) 0x9c,
                                          (byte) 0xa2, 0x05, 0x69, (byte) 0x84,
                                          (byte) 0xe9, (byte) 0x83, 0x71, (byte) 0xb1,
                                          0x34, 0x0d, 0x5d, 0x71,
                                          (byte) 0x83, (byte) 0x92, (byte) 0x85, (byte) 0xb2,
                                          0x5a, (byte) 0xca, (byte) 0xa3, (byte) 0x82,
                                          (byte) 0xd7, (byte) 0xac, 0x38, 0x6e,
                                          (byte) 0x94, 0x40, (byte) 0x84, 0x3f,
                                          0x0a, 0x46, 0x7a, (byte) 0xa8,
                                          0x75, (byte) 0xa8, (byte) 0xc1, (byte) 0xca,
                                          0x3b, 0x70, (byte) 0xba, 0x6a,
                                          (byte) 0x97, 0x07, 0x12, (byte) 0xf6,
                                          (byte) 0xb1, (byte) 0x99, (byte) 0xed, 0x3e,
                                          (byte) 0xec, 0x53, 0x13, (byte) 0xf3,
                                          (byte) 0x94, 0x0a, 0x67, (byte) 0xbb,
                                          (byte) 0xd6, (byte) 0x9f, 0x38, 0x72,
                                          0x29, 0x61, (byte) 0xab, 0x02,
                                          0x3d, 0x17, (byte) 0xa1, 0x33,
                                          0x3c, 0x52, 0x23, 0x5d,
                                          (byte) 0x9f, (byte) 0xb7, (byte) 0xd1, 0x0e,
                                          (byte) 0x95, (byte) 0xe3, (byte) 0xa5, 0x5e,
                                          (byte) 0xf9, (byte) 0xb0, 0x4f, (byte) 0xc7,
                                          (byte) 0xc9, 0x20, (byte) 0xc5, 0x72,
                                          (byte) 0xda, 0x7a, (byte) 0xc3, (byte) 0xd5,
                                          0x0f, 0x24, 0x0d, (byte) 0xbb,
                                          (byte) 0x8e, 0x54, (byte) 0xda, (byte) 0x9e,
                                          (byte) 0xbb, 0x70, 0x21, 0x11,
                                          (byte) 0xc5, 0x35, (byte) 0x82, (byte) 0xe5,
                                          0x35, (byte) 0x85, 0x2e, (byte) 0x9f,
                                          0x59, 0x39, 0x79, (byte) 0xb3,
                                          0x32, 0x50, (byte) 0xc8, (byte) 0x86,
                                          (byte) 0x83, (byte) 0x96, 0x19, 0x17};
  private static final byte DSAq1024[] = {(byte) 0xfa, 0x50, 0x79, (byte) 0xda,
                                          (byte) 0xfa, 0x3f, 0x3a, (byte) 0xb1,
                                          (byte) 0xe8, 0x0a, 0x6d, (byte) 0xf5,
                                          (byte) 0xbd, 0x16, (byte) 0xf2, 0x24,
                                          (byte) 0xd8, (byte) 0xf8, (byte) 0xd7, 0x1b};
  private static final byte DSAg1024[] = {0x4f, (byte) 0xbd, (byte) 0xf5, 0x2e,
                                          0x33, 0x04, (byte) 0xf0, 0x51,
                                          (byte) 0xc1, 0x7c, (byte) 0xa5, 0x5c,
                                          (byte) 0x93, (byte) 0x81, (byte) 0xb5, (byte) 0xc1,
                                          0x7d, 0x4c, 0x20, 0x50,
                                          0x76, (byte) 0x85, 0x34, 0x50,
                                          (byte) 0xcf, (byte) 0xd9, (byte) 0xfc, 0x72,
                                          (byte) 0xb2, (byte) 0xe1, (byte) 0xb2, (byte) 0xb1,
                                          0x6f, (byte) 0xa0, 0x10, 0x48,
                                          (byte) 0xb8, (byte) 0xff, 0x17, (byte) 0xe7,
                                          (byte) 0xa9, 0x0a, (byte) 0xe1, (byte) 0xe0,
                                          0x18, 0x05, 0x3e, 0x34,
                                          (byte) 0xd9, (byte) 0xd5, 0x61, (byte) 0xdf,
                                          0x71, 0x4c, (byte) 0xc8, (byte) 0xdc,
                                          (byte) 0x92, (byte) 0xb1, 0x51, (byte) 0xb5,
                                          (byte) 0xdf, 0x66, 0x59, 0x70,
                                          0x6b, 0x5e, 0x57, (byte) 0xc3,
                                          0x19, (byte) 0xa2, (byte) 0xd6, 0x58,
                                          0x3b, 0x7d, 0x32, (byte) 0xd2,
                                          (byte) 0xe9, (byte) 0xe1, (byte) 0xf1, 0x66,
                                          0x3e, (byte) 0xaa, (byte) 0xac, 0x46,
                                          0x0d, (byte) 0xcd, 0x4e, 0x67,
                                          0x70, 0x36, (byte) 0xf7, (byte) 0xf9,
                                          (byte) 0xbe, 0x0b, 0x2e, 0x16,
                                          (byte) 0xa0, 0x5d, 0x69, 0x5d,
                                          0x5b, (byte) 0x81, 0x13, (byte) 0xa9,
                                          0x03, (byte) 0xcb, 0x38, 0x63,
                                          0x56, 0x1a, (byte) 0xbd, 0x36,
                                          0x4a, 0x5d, 0x6c, 0x15,
                                          0x66, 0x17, (byte) 0xfa, 0x10,
                                          (byte) 0xa3, 0x20, (byte) 0x99, (byte) 0xe1,
                                          (byte) 0xd2, 0x34, 0x77, 0x13};

  /** default public exponent */
  private static final byte F4[] = {1, 0, 1};   // guaranteed to be coded in two's complement, F4 is positive

  /** resource string for the default properties */
  private static final String DEFAULT_PROPERTIES =
    "iaik/pkcs/pkcs11/provider/default/DefaultKeyHandler.properties";

  /** resource string for user specific properties */
  private static final String PROPERTIES =
    "iaik/pkcs/pkcs11/provider/DefaultKeyHandler.properties";

  /** property for auto conversion flag */
  private static final String AUTO_CONVERSION   = "AUTO_CONVERSION";

  /** the default properties */
  private static Properties     defaultProperties_;

  static {

    try {
      InputStream defaultPropertiesIn = IAIKPkcs11.class.getClassLoader().getResource(DEFAULT_PROPERTIES).openStream();
      Properties defaultProps = new Properties();
      defaultProps.load(defaultPropertiesIn);
      defaultPropertiesIn.close();

      // now try user-specific properties
      URL url = IAIKPkcs11.class.getClassLoader().getResource(PROPERTIES);
      // Without a user file on the class path, the default properties are used alone.
      if (url != null) {
        InputStream providerProperties = url.openStream();
        // Chaining the user properties onto the defaults makes every key the user file leaves out
        // fall back to the default file.
        Properties providerProps = new Properties(defaultProps);
        providerProps.load(providerProperties);
        providerProperties.close();
        defaultProperties_ = providerProps;
      }
      else 
        defaultProperties_ = defaultProps;

    } catch (IOException ex) {
        // On a read error the message and stack trace go to the provider's error stream, and
        // defaultProperties_ is not assigned.
        IAIKPkcs11.errorStream_.println("Could not load DefaultKeyHandler configuration properties.");
        ex.printStackTrace(IAIKPkcs11.errorStream_);
    }
  }

  /** flag indicating automatic conversion of external keys */
  private boolean                 autoconvert_;

  /** translated keys */
  private Map                     translatedKeys_;


  /**
   * The default constructor reading the default properties.
   */
  public DefaultKeyHandler (){
    // The map is wrapped so that handler calls from several threads can read and add cached
    // conversions at the same time. The lookup and the later put are separate calls, though, so
    // two threads converting the same key can both create a token object.
    translatedKeys_ = Collections.synchronizedMap(new WeakHashMap(32));

    // Without an AUTO_CONVERSION entry, "false" is used. Boolean.valueOf turns only "true", in any
    // letter case, into true, and every other text turns conversion off.
    String value = defaultProperties_.getProperty(AUTO_CONVERSION, "false");
    if (value != null) autoconvert_ = Boolean.valueOf(value).booleanValue();
  }


  /**
   * Add attributes to the template for secret and private keys.
   *
   * @param	keyTemplate	the key template
   */
  private void addDefaultCriticalKeyAttributes (GenericTemplate keyTemplate)
  {
    // converted keys are created as session objects
    addTokenFalseAttribute(keyTemplate);

    // PRIVATE and SENSITIVE keep the key value from being read back from the token, and together
    // with TOKEN=false this is the base template for every converted secret or private key.
    BooleanAttribute privateAttribute = new BooleanAttribute(Attribute.PRIVATE);
    privateAttribute.setBooleanValue(Boolean.TRUE);
    keyTemplate.addAttribute(privateAttribute);

    BooleanAttribute sensitiveAttribute = new BooleanAttribute(Attribute.SENSITIVE);
    sensitiveAttribute.setBooleanValue(Boolean.TRUE);
    keyTemplate.addAttribute(sensitiveAttribute);
  }

  /**
   * Add an attribute to the template indicating token or session
   *
   * @param	keyTemplate	the new entry is added in this tmeplate
   */
  private void addTokenFalseAttribute (GenericTemplate keyTemplate)
  {
    // TOKEN=false makes the created key a session object, so it lives only as long as the token
    // session and is never stored on the token.
    BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
    tokenAttribute.setBooleanValue(Boolean.FALSE);
    keyTemplate.addAttribute(tokenAttribute);
  }

  /**
   * A secret key has been passed to a Cipher. If configured this method
   * converts the external key into a token object.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   key        the key that has been passed to the Cipher
   * @param   usage      the key type (Cipher.ENCRYPT_MODE, ...)
   * @return  the converted PKCS#11 key or this key
   * @exception InvalidKeyException if the converted key is not accepted
   */
  private IAIKPKCS11Key convertCipherKey (final IAIKPkcs11 provider,
                                   final String algorithm,
                                   final Key key,
                                   final int usage)
                                               throws InvalidKeyException
  {
    // check if this key has already been converted
    IAIKPKCS11Key convertedKey = (IAIKPKCS11Key) translatedKeys_.get(new IdentityObject(key));
    // A cache hit returns the key from the first conversion of this key object. That key keeps the
    // attributes it was created with, so the usage asked for now (for example DECRYPT after an
    // earlier ENCRYPT) is not added to it.
    if (convertedKey != null) return convertedKey;

    try {
      BooleanAttribute usageAttribute = null;
      // The Cipher mode picks the single usage attribute the converted key is created with.
      if (usage == Cipher.ENCRYPT_MODE)
        usageAttribute = new BooleanAttribute(Attribute.ENCRYPT);
      else if (usage == Cipher.DECRYPT_MODE)
        usageAttribute = new BooleanAttribute(Attribute.DECRYPT);
      else if (usage == Cipher.WRAP_MODE)
        usageAttribute = new BooleanAttribute(Attribute.WRAP);
      else if (usage == Cipher.UNWRAP_MODE)
        usageAttribute = new BooleanAttribute(Attribute.UNWRAP);
      usageAttribute.setBooleanValue(Boolean.TRUE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(usageAttribute);

      // Public keys get only TOKEN=false. PRIVATE and SENSITIVE are added below only for secret
      // and private keys, so a converted public key stays readable.
      if (key instanceof PublicKey){
        addTokenFalseAttribute(keyTemplate);
        return convertPublicKey(provider, (PublicKey)key, keyTemplate, key.getAlgorithm());
      }

      // The usage attribute is already in the template at this point. Here the session, PRIVATE
      // and SENSITIVE attributes are added on top of it.
      addDefaultCriticalKeyAttributes(keyTemplate);

      if (key instanceof SecretKey)
        return convertSecretKey(provider, (SecretKey)key, keyTemplate, key.getAlgorithm());
      if (key instanceof PrivateKey)
        return convertPrivateKey(provider, (PrivateKey)key, keyTemplate, key.getAlgorithm());
    } catch (GeneralSecurityException ex) {
        // Factory lookup and key-spec failures surface here as IAIKPkcs11Exception. The key
        // agreement and signature paths wrap the same failures in InvalidKeyException instead.
        throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
    }

    // This is reached only for a key that is none of PublicKey, SecretKey or PrivateKey.
    throw new InvalidKeyException("incompatible key class: " + key.getClass());
  }

 /**
  * Returns   the   key   that   will  be  used  for  the  subsequent  key
  * agreement  phases  by  calling   {@link   #handleKeyAgreementPhaseKey
  * handleKeyAgreementPhaseKey}.
  *
  * @param   provider   the PKCS#11 provider instance
  * @param   algorithm  the requesting algorithm
  * @param   key        the key that has been passed to the KeyAgreement
  * @return  the converted private PKCS#11 key or this key
  * @exception InvalidKeyException if the converted key is not accepted
  */
  private IAIKPKCS11PrivateKey convertKeyAgreementKey (final IAIKPkcs11 provider,
                                       final String algorithm, final Key key)
                                           throws InvalidKeyException
  {
    // The init key of a key agreement must be private. Only the doPhase key is public.
    if (!(key instanceof PrivateKey))
      throw new InvalidKeyException("Invalid key. Key must be a java.security.PrivateKey.");

    IAIKPKCS11PrivateKey convertedKey = (IAIKPKCS11PrivateKey) translatedKeys_.get(new IdentityObject(key));
    // A cache hit returns the earlier conversion, even if it was made for another usage such as
    // signing.
    if (convertedKey != null) return convertedKey;

    try {
      // The key agreement key is created with DERIVE as its only usage, plus the session, PRIVATE
      // and SENSITIVE defaults.
      BooleanAttribute usageAttribute = new BooleanAttribute(Attribute.DERIVE);
      usageAttribute.setBooleanValue(Boolean.TRUE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(usageAttribute);
      addDefaultCriticalKeyAttributes(keyTemplate);

      return convertPrivateKey(provider, (PrivateKey) key, keyTemplate, key.getAlgorithm());
    } catch (GeneralSecurityException ex) {
        throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
    }
  }

 /**
  * Converts the passed key into a PKCS#11 key which than may be used in
  * a call of doPhase in KeyAgreement.
  *
  * @param   provider   the PKCS#11 provider instance
  * @param   algorithm  the requesting algorithm
  * @param   key        the key that has been passed to the doPhase method of KeyAgreement
  * @return  the converted public PKCS#11 key or this key
  * @exception InvalidKeyException if the converted key is not accepted
  */
  private IAIKPKCS11PublicKey convertKeyAgreementPhaseKey (final IAIKPkcs11 provider,
                                        final String algorithm, final Key key)
                                           throws InvalidKeyException
  {
    if (!(key instanceof PublicKey))
      throw new InvalidKeyException("Invalid key. Key must be a java.security.PublicKey");

    IAIKPKCS11PublicKey convertedKey = (IAIKPKCS11PublicKey) translatedKeys_.get(new IdentityObject(key));
    // A cache hit returns the earlier conversion, even if it was made for another usage such as
    // verification.
    if (convertedKey != null) return convertedKey;

    try {
      // The phase key is a public key, so it gets only DERIVE and TOKEN=false, without PRIVATE or
      // SENSITIVE.
      BooleanAttribute derivedAttribute = new BooleanAttribute(Attribute.DERIVE);
      derivedAttribute.setBooleanValue(Boolean.TRUE);
      BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
      tokenAttribute.setBooleanValue(Boolean.FALSE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(derivedAttribute);
      keyTemplate.addAttribute(tokenAttribute);

      return convertPublicKey(provider, (PublicKey) key, keyTemplate, key.getAlgorithm());
    } catch (GeneralSecurityException ex) {
        throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
    }
  }

  /**
   * Private keys are generated. If autoconversion has been configured, then a template
   * is created for this key and why loading with the given spec the token key object
   * will be returned.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   keySpec    the key specification for direct loading
   * @return  the PKCS#11 key specification wrapping the given spec
   */
  private PKCS11KeySpec convertKeyFactoryGeneratePrivate (final IAIKPkcs11 provider,
                                       final String algorithm,
                                       final KeySpec keySpec)
  {
      // Nothing is cached here because only a spec exists, not a key object. Each call wraps the
      // spec anew, with the session, PRIVATE and SENSITIVE defaults and no usage attribute.
      GenericTemplate keyTemplate = new GenericTemplate();
      addDefaultCriticalKeyAttributes(keyTemplate);
      // The same session flags are passed to every PKCS11KeySpec built in this class.
      return new PKCS11KeySpec(keySpec, provider.getTokenManager(), keyTemplate,
                               PKCS11Spec.USE_READ_ONLY_SESSION,
                               PKCS11Spec.USE_USER_SESSION);
  }

  /**
   * Public keys are generated. If autoconversion has been configured, then a template
   * is created for this key and why loading with the given spec the token key object
   * will be returned.
   *
   * @param	provider	the PKCS#11 provider instance
   * @param	algorithm	the requesting algorithm
   * @param	keySpec		the key specification for direct loading
   * @return	the PKCS#11 key specification wrapping the given spec
   */
  private PKCS11KeySpec convertKeyFactoryGeneratePublic (
						final IAIKPkcs11 provider,
						final String algorithm,
						final KeySpec keySpec)
  {
      // A wrapped public spec gets only TOKEN=false, so the created key is a session object and
      // stays readable.
      BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
      tokenAttribute.setBooleanValue(Boolean.FALSE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(tokenAttribute);
      return new PKCS11KeySpec(keySpec, provider.getTokenManager(), keyTemplate,
			       PKCS11Spec.USE_READ_ONLY_SESSION,
			       PKCS11Spec.USE_USER_SESSION);
  }

  /**
   * A java key has been passed to a KeyFactory translateKey method. If configured this method
   * converts the external key into a token object.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   key        the key that has been passed to a KeyFactory translateKey()
   * @return  the converted PKCS#11 key object or the passed key
   * @exception InvalidKeyException if the converted key is not accepted
   */
  private IAIKPKCS11Key convertKeyFactoryTranslateKey (final IAIKPkcs11 provider,
                           final String algorithm, final Key key)
                                               throws InvalidKeyException
  {
    // check if this key has already been converted
    IAIKPKCS11Key convertedKey = (IAIKPKCS11Key) translatedKeys_.get(new IdentityObject(key));
    if (convertedKey != null) return convertedKey;

    try {
      GenericTemplate keyTemplate = new GenericTemplate();

      // Private keys get the session, PRIVATE and SENSITIVE defaults, but no usage attribute.
      if (key instanceof PrivateKey){
        addDefaultCriticalKeyAttributes(keyTemplate);
        return convertPrivateKey(provider, (PrivateKey) key, keyTemplate, key.getAlgorithm());
      }

      // Public keys get only TOKEN=false.
      if (key instanceof PublicKey){
        BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
        tokenAttribute.setBooleanValue(Boolean.FALSE);
        keyTemplate.addAttribute(tokenAttribute);
        return convertPublicKey(provider, (PublicKey) key, keyTemplate, key.getAlgorithm());
      }
    } catch (GeneralSecurityException ex) {
        // Failures surface as IAIKPkcs11Exception, not as the declared InvalidKeyException.
        throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
    }

    // convert is only for public/private keys
    throw new InvalidKeyException("incompatible key class: " + key.getClass());
  }

  /**
   * A secret key has been passed to a Mac which is a create method.
   * If configured this method converts the external key into a token object.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   key        the key that has been passed to the Mac
   * @return  the converted PKCS#11 key or this key
   * @exception InvalidKeyException if the converted key is not accepted
   */
  private IAIKPKCS11SecretKey convertMacKey (final IAIKPkcs11 provider,
                             final String algorithm, final Key key)
                                               throws InvalidKeyException
  {
    // check if this key has already been converted
    IAIKPKCS11SecretKey convertedKey = (IAIKPKCS11SecretKey) translatedKeys_.get(new IdentityObject(key));
    if (convertedKey != null) return convertedKey;

    try {
      // A Mac key is created with SIGN as its usage, since computing a MAC is a sign operation on
      // the token.
      BooleanAttribute usageAttribute = new BooleanAttribute(Attribute.SIGN);
      usageAttribute.setBooleanValue(Boolean.TRUE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(usageAttribute);
      addDefaultCriticalKeyAttributes(keyTemplate);

      // Every Mac key is created on the token under the algorithm "Generic", whatever algorithm
      // the passed key reports. Only the source factory at the start of convertSecretKey uses the
      // key's own algorithm.
      if (key instanceof SecretKey)
        return convertSecretKey(provider, (SecretKey)key, keyTemplate, "Generic");
    } catch (GeneralSecurityException ex) {
        throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
    }

    // This is reached for any key that is not a SecretKey.
    throw new InvalidKeyException("incompatible key class: " + key.getClass());
  }

  /**
   * Converts the private key into a PKCS#11 key. The key is created on the token
   * with the specified template and the key material of the passed key.
   *
   * @param	provider	the PKCS#11 provider instance
   * @param	key		the key to convert
   * @param	keyTemplate	the template describing the key with the wanted atrributes
   * @param	algorithm	the algorithm selecting the key specification
   * @return	the PKCS#11 key object stored on the token
   * @exception	InvalidKeySpecException	if this privateKey cannot be converted to a PKCS#11 key
   */
  private IAIKPKCS11PrivateKey convertPrivateKey (final IAIKPkcs11 provider,
                              final PrivateKey key,
                              final GenericTemplate keyTemplate,
                              final String algorithm)
                                  throws NoSuchAlgorithmException,
                                         NoSuchProviderException,
                                         InvalidKeySpecException
  {
    // This factory only reads the key material out of the foreign key. The second factory below,
    // from the same provider, turns the PKCS11KeySpec into a token object.
    final KeyFactory keyFactory =
        KeyFactory.getInstance(key.getAlgorithm(), provider.getName());

    // create a privateKey/publicKey spec
    Class specClass;
    // The spec class is matched ignoring case. RSA, DSA and DH keys go through their typed specs,
    // and every other algorithm goes through the PKCS#8 encoding.
    if (algorithm.equalsIgnoreCase("RSA"))
      specClass = RSAPrivateCrtKeySpec.class;
    else if (algorithm.equalsIgnoreCase("DSA"))
      specClass = DSAPrivateKeySpec.class;
    else if (algorithm.equalsIgnoreCase("DH"))
      specClass = DHPrivateKeySpec.class;
    else
      specClass = PKCS8EncodedKeySpec.class;
    // This throws InvalidKeySpecException when the key cannot deliver the chosen spec. For
    // example, an RSA private key must expose its CRT components to give an RSAPrivateCrtKeySpec.
    KeySpec keySpec = keyFactory.getKeySpec(key, specClass);

    // Giving generatePrivate a PKCS11KeySpec makes the factory create the key on the token with
    // the given template and the extracted key material.
    final KeyFactory pkcs11KeyFactory =
        KeyFactory.getInstance(key.getAlgorithm(), provider.getName());
    final IAIKPKCS11PrivateKey pkcs11PrivateKey =
        (IAIKPKCS11PrivateKey) pkcs11KeyFactory.generatePrivate(
          new PKCS11KeySpec(keySpec, provider.getTokenManager(), keyTemplate,
                            PKCS11Spec.USE_READ_ONLY_SESSION,
                            PKCS11Spec.USE_USER_SESSION));

    pkcs11PrivateKey.setAutoDestroy(true);
    // The key is cached only after the token object exists. A failed conversion therefore leaves
    // no entry, and the next call with the same key tries again.
    translatedKeys_.put(new IdentityObject(key), pkcs11PrivateKey);

    return pkcs11PrivateKey;
  }

  /**
   * Converts the public key into a PKCS#11 key. The key is created on the token
   * with the specified template and the key material of the passed key.
   *
   * @param	provider	the PKCS#11 provider instance
   * @param	key		the key to convert
   * @param	keyTemplate	the template describing the key with the wanted atrributes
   * @param	algorithm	the algorithm selecting the key specification
   * @return	the PKCS#11 key object stored on the token
   * @exception	InvalidKeySpecException	if this publicKey cannot be converted to a PKCS#11 key
   */
  private IAIKPKCS11PublicKey convertPublicKey (final IAIKPkcs11 provider,
                                               final PublicKey key,
                                               final GenericTemplate keyTemplate,
                                               final String algorithm)
                                   throws NoSuchAlgorithmException,
                                          NoSuchProviderException,
                                          InvalidKeySpecException
  {
    final KeyFactory keyFactory = 
        KeyFactory.getInstance(key.getAlgorithm(), provider.getName());

    // create a publicKey/publicKey spec
    Class keySpecClass;
    // The spec class is matched ignoring case. RSA, DSA and DH keys use their typed public specs,
    // and every other algorithm uses the X.509 encoding.
    if (algorithm.equalsIgnoreCase("RSA"))
      keySpecClass = RSAPublicKeySpec.class;
    else if (algorithm.equalsIgnoreCase("DSA"))
      keySpecClass = DSAPublicKeySpec.class;
    else if (algorithm.equalsIgnoreCase("DH"))
      keySpecClass = DHPublicKeySpec.class;
    else
      keySpecClass = X509EncodedKeySpec.class;

    // This throws InvalidKeySpecException if the foreign public key cannot give the chosen spec.
    KeySpec keySpec = keyFactory.getKeySpec(key, keySpecClass);

    final KeyFactory pkcs11KeyFactory =
        KeyFactory.getInstance(key.getAlgorithm(), provider.getName());
    // Giving generatePublic a PKCS11KeySpec makes the factory create the public key on the token
    // with the given template.
    final IAIKPKCS11PublicKey pkcs11PublicKey =
        (IAIKPKCS11PublicKey) pkcs11KeyFactory.generatePublic(
           new PKCS11KeySpec(keySpec, provider.getTokenManager(), keyTemplate,
                             PKCS11Spec.USE_READ_ONLY_SESSION,
                             PKCS11Spec.USE_USER_SESSION));

    pkcs11PublicKey.setAutoDestroy(true);
    // Later calls with the same key object return this PKCS#11 key from the cache instead of
    // creating another token object.
    translatedKeys_.put(new IdentityObject(key), pkcs11PublicKey);

    return pkcs11PublicKey;
  }

  /**
   * Converts the secret key into a PKCS#11 key. The key is created on the token
   * with the specified template and the key material of the passed key.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   key        the key to convert
   * @param   keyTemplate the template describing the key with the wanted atrributes
   * @param   algorithm  the algorithm of the PKCS#11 key
   * @return  the PKCS#11 key object stored on the token
   * @exception InvalidKeySpecException if this secretKey cannot be converted to a PKCS#11 key
   */
  private IAIKPKCS11SecretKey convertSecretKey (final IAIKPkcs11 provider,
                              final SecretKey key,
                              final GenericTemplate keyTemplate,
                              final String algorithm)
                                   throws NoSuchAlgorithmException,
                                          NoSuchProviderException,
                                          InvalidKeySpecException
  {
    final SecretKeyFactory skf =
        SecretKeyFactory.getInstance(key.getAlgorithm(), provider.getName());
    // The spec class is chosen by the target algorithm, not by the source key's algorithm. For a
    // Mac key the target is "Generic", so the key material is read out as a plain SecretKeySpec. A
    // DES or DESede target reads it as DESKeySpec or DESedeKeySpec.
    KeySpec keySpec = skf.getKeySpec(key, getSecretKeySpecClass(algorithm));

    // This factory is looked up by the target algorithm. It takes the PKCS11KeySpec, so the token
    // creates the object with the template attributes and the extracted value in one call.
    final SecretKeyFactory pkcs11SKF =
        SecretKeyFactory.getInstance(algorithm, provider.getName());
    final IAIKPKCS11SecretKey pkcs11SecretKey =
        (IAIKPKCS11SecretKey) pkcs11SKF.generateSecret(
           new PKCS11KeySpec(keySpec, provider.getTokenManager(), keyTemplate,
                             PKCS11Spec.USE_READ_ONLY_SESSION,
                             PKCS11Spec.USE_USER_SESSION));

    pkcs11SecretKey.setAutoDestroy(true);
    // Later calls with the same key object return this PKCS#11 key from the cache instead of
    // creating another token object.
    translatedKeys_.put(new IdentityObject(key), pkcs11SecretKey);

    return pkcs11SecretKey;
  }

  /**
   * A secret key has been passed to a SecretKeyFactory and a conversion is not
   * wanted. If configured this method returns a PKCS11KeySpec to create
   * a real PKCS#11 key object within SecretKeyFactory.generateSecret(KeySpec).
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   keySpec        the key that has been passed to the SecretKeyfactory
   * @return  the PKCS#11KeySpec wrapping the given spec
   */
  private PKCS11KeySpec convertSecretKeyFactoryGenerateSecret
                                       (final IAIKPkcs11 provider,
				       final String algorithm,
                                       final KeySpec keySpec)
  {
    // No cache applies to specs. Each call builds a new template with the session, PRIVATE and
    // SENSITIVE defaults and no usage attribute.
    GenericTemplate keyTemplate = new GenericTemplate();
    addDefaultCriticalKeyAttributes(keyTemplate);
    return new PKCS11KeySpec(keySpec, provider.getTokenManager(), keyTemplate,
                             PKCS11Spec.USE_READ_ONLY_SESSION,
                             PKCS11Spec.USE_USER_SESSION);
  }

  /**
   * A secret key has been passed to a SecretKeyFactory get/translate method. 
   * If configured the key material of the java key will be used and the 
   * PKCS#11 key will be generated by the Token and returned.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   key        the key that has been passed to the SecretKeyfactory
   * @return  the converted PKCS#11 key
   */
  private IAIKPKCS11SecretKey convertSecretKeyFactoryTranslateKey
                                          (final IAIKPkcs11 provider,
					  final String algorithm,
                                          final SecretKey key)
                                        throws InvalidKeyException
  {
    // check if this key has already been converted
    IAIKPKCS11SecretKey convertedKey = (IAIKPKCS11SecretKey) translatedKeys_.get(new IdentityObject(key));
    if (convertedKey != null) return convertedKey;

    try {
      // A translated secret key gets no usage attribute, only the session, PRIVATE and SENSITIVE
      // defaults.
      GenericTemplate keyTemplate = new GenericTemplate();
      addDefaultCriticalKeyAttributes(keyTemplate);
      return convertSecretKey(provider, key, keyTemplate, key.getAlgorithm());
    } catch (GeneralSecurityException ex) {
        // Failures surface as IAIKPkcs11Exception, not as the declared InvalidKeyException.
        throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
    }
  }

  /**
   * A private key has been passed to a Signature istance. If configured this
   * method converts the external key into a token object.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   key        the private key object that has been passed to the Signature instance.
   * @return  the converted PKCS#11 key the passed key
   * @exception InvalidKeyException if the converted key is not accepted
   */
  private IAIKPKCS11PrivateKey convertSignatureKey (final IAIKPkcs11 provider,
                                      final String algorithm,
                                      final PrivateKey key)
                                        throws InvalidKeyException
  {
    // check if this key has already been converted
    IAIKPKCS11PrivateKey convertedKey = (IAIKPKCS11PrivateKey) translatedKeys_.get(new IdentityObject(key));
    if (convertedKey != null) return convertedKey;
    
    try {
      // The signing key is created with SIGN as its usage, plus the session, PRIVATE and SENSITIVE
      // defaults.
      BooleanAttribute usageAttribute = new BooleanAttribute(Attribute.SIGN);
      usageAttribute.setBooleanValue(Boolean.TRUE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(usageAttribute);
      addDefaultCriticalKeyAttributes(keyTemplate);

      return convertPrivateKey(provider, key, keyTemplate, key.getAlgorithm());
    } catch (GeneralSecurityException ex) {
        throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
    }
  }

  /**
   * A public key object has been passed to a Signature instance. If configured
   * this method converts the external key into a token object.
   *
   * @param   provider   the PKCS#11 provider instance
   * @param   algorithm  the requesting algorithm
   * @param   key        the public key object that has been passed to the Signature instance.
   * @return  the converted PKCS#11 key or the passed key
   * @exception InvalidKeyException if the converted key is not accepted
   */
  private IAIKPKCS11PublicKey convertVerificationKey (final IAIKPkcs11 provider,
                                      final String algorithm,
                                      final PublicKey key)
                                        throws InvalidKeyException
  {
    // check if this key has already been converted
    IAIKPKCS11PublicKey convertedKey = (IAIKPKCS11PublicKey) translatedKeys_.get(new IdentityObject(key));
    if (convertedKey != null) return convertedKey;

    try {
      // The verification key is public, so it gets VERIFY and TOKEN=false, without PRIVATE or
      // SENSITIVE.
      BooleanAttribute usageAttribute = new BooleanAttribute(Attribute.VERIFY);
      usageAttribute.setBooleanValue(Boolean.TRUE);
      BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
      tokenAttribute.setBooleanValue(Boolean.FALSE);

      GenericTemplate keyTemplate = new GenericTemplate();
      keyTemplate.addAttribute(usageAttribute);
      keyTemplate.addAttribute(tokenAttribute);

      return convertPublicKey(provider, key, keyTemplate, key.getAlgorithm());
    } catch (GeneralSecurityException ex) {
        throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
    }
  }

  /**
   * Create a DH key pair from the key size with the PKCS#11 default parameter.
   * <ul>
   * <li>A default prime will be used for key sizes of 512, 768, 1024, and 2048 bit.</li>
   * <li>The default for key size is a 1024 bit prime.</li>
   * </ul>
   *
   * @param	keySize		the key size in bits
   * @return	the template for generating a DH key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  private KeyPair getDHKeyPairTemplate (int keySize)
  {

    DHPrivateKey privateKeyTemplate = new DHPrivateKey();
    // Only the private key is marked for DERIVE. The public template carries only the domain
    // parameters.
    privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);

    DHPublicKey publicKeyTemplate = new DHPublicKey();
    // if key size is not specified in bits, then use 1024 bit
    if (keySize == -1)
       keySize = 1024;
    switch (keySize){
       case 512:
                  publicKeyTemplate.getPrime().setByteArrayValue(DHp512);
                  publicKeyTemplate.getBase().setByteArrayValue(DHg512);
                  break;
       case 768:
                  publicKeyTemplate.getPrime().setByteArrayValue(DHp768);
                  publicKeyTemplate.getBase().setByteArrayValue(DHg768);
                  break;
       case 1024:
                  publicKeyTemplate.getPrime().setByteArrayValue(DHp1024);
                  publicKeyTemplate.getBase().setByteArrayValue(DHg1024);
                  break;
       case 2048:
                  publicKeyTemplate.getPrime().setByteArrayValue(DHp2048);
                  publicKeyTemplate.getBase().setByteArrayValue(DHg2048);
                  break;
       // InvalidParameterException is unchecked, so it leaves this method without a throws clause.
       // Only 512, 768, 1024 and 2048 are accepted, so for example 1536 throws.
       default:   throw new InvalidParameterException("Unsupported key size: " +  keySize);
    }

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Create a DH key pair from the algorithm parameters.
   * The length in bits of the private value (ValueBits attribute) is taken
   * from the parameters.
   *
   * @param	spec		the algorithm parameter
   * @return	the template for generating a DH key pair
   * @exception	InvalidAlgorithmParameterException	if the parameters are not supported
   */
  private KeyPair getDHKeyPairTemplate (AlgorithmParameterSpec spec)
                     throws InvalidAlgorithmParameterException
  {
    // Only DHParameterSpec is accepted here. A DSAParameterSpec is rejected even though it also
    // carries p and g.
    if (!(spec instanceof DHParameterSpec)) {
       throw new InvalidAlgorithmParameterException(
            "Unsupported algorithm parameters: " +  spec);
    }
    DHParameterSpec dhSpec = (DHParameterSpec) spec;

    DHPrivateKey privateKeyTemplate = new DHPrivateKey();

    privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
    // The private value length in bits comes from DHParameterSpec.getL(). A spec built without l
    // reports 0, and that 0 is written into ValueBits as it is. The size-based
    // getDHKeyPairTemplate sets no ValueBits at all.
    privateKeyTemplate.getValueBits().setLongValue(new Long(dhSpec.getL()));

    DHPublicKey publicKeyTemplate = new DHPublicKey();
    byte prime[] = Util.unsignedBigIntergerToByteArray(dhSpec.getP());
    byte base[]  = Util.unsignedBigIntergerToByteArray(dhSpec.getG());
    publicKeyTemplate.getPrime().setByteArrayValue(prime);
    publicKeyTemplate.getBase().setByteArrayValue(base);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Create a DSA key pair from the key size with the PKCS#11 default parameter.
   * <ul>
   * <li>A default parameter will be used for key sizes of 512, 768, and 1024 bit.</li>
   * <li>The default for key size is a 1024 bit.</li>
   * </ul>
   *
   * @param	keySize		the key size in bits
   * @return	the template for generating a DSA key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  private KeyPair getDSAKeyPairTemplate (int keySize)
  {
    // The template is typed as the general PKCS#11 private key because only getSign is needed.
    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new DSAPrivateKey();
    privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);

    DSAPublicKey publicKeyTemplate = new DSAPublicKey();
    // if key size is not specified in bits, then use 1024 bit
    if (keySize == -1)
       keySize = 1024;
    switch (keySize){
       case 512:
                  publicKeyTemplate.getPrime().setByteArrayValue(DSAp512);
                  publicKeyTemplate.getSubprime().setByteArrayValue(DSAq512);
                  publicKeyTemplate.getBase().setByteArrayValue(DSAg512);
                  break;

       case 768:
                  publicKeyTemplate.getPrime().setByteArrayValue(DSAp768);
                  publicKeyTemplate.getSubprime().setByteArrayValue(DSAq768);
                  publicKeyTemplate.getBase().setByteArrayValue(DSAg768);
                  break;
       case 1024:
                  publicKeyTemplate.getPrime().setByteArrayValue(DSAp1024);
                  publicKeyTemplate.getSubprime().setByteArrayValue(DSAq1024);
                  publicKeyTemplate.getBase().setByteArrayValue(DSAg1024);
                  break;
       // DSA supports only 512, 768 and 1024 bits. Any other size, 2048 included, throws
       // InvalidParameterException.
       default:   throw new InvalidParameterException("Unsupported key size: " + keySize);
    }
    // VERIFY is set after the switch, so it is reached only for a supported size.
    publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Create a DSA key pair from the algorithm parameters.
   *
   * @param	spec		the algorithm parameter
   * @return	the template for generating a DSA key pair
   * @exception	InvalidAlgorithmParameterException	if the parameters are not supported
   */
  private KeyPair getDSAKeyPairTemplate (AlgorithmParameterSpec spec)
                     throws InvalidAlgorithmParameterException
  {
    // Only DSAParameterSpec is accepted, since DSA needs p, q and g.
    if (!(spec instanceof DSAParameterSpec)) {
       throw new InvalidAlgorithmParameterException(
            "Unsupported algorithm parameters: " +  spec);
    }
    DSAParameterSpec dsaSpec = (DSAParameterSpec) spec;

    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new DSAPrivateKey();
    privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);

    DSAPublicKey publicKeyTemplate = new DSAPublicKey();
    byte prime[]    = Util.unsignedBigIntergerToByteArray(dsaSpec.getP());
    byte subprime[] = Util.unsignedBigIntergerToByteArray(dsaSpec.getQ());
    byte base[] = Util.unsignedBigIntergerToByteArray(dsaSpec.getG());
    publicKeyTemplate.getPrime().setByteArrayValue(prime);
    publicKeyTemplate.getSubprime().setByteArrayValue(subprime);
    publicKeyTemplate.getBase().setByteArrayValue(base);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Create a ECDSA key pair from the key size using a named curve.
   * The default for key size is 192 bit.
   *
   * @param	keySize		the key size in bits
   * @return	the template for generating a ECDSA key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  private KeyPair getECDSAKeyPairTemplate (int keySize)
  {
    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new ECDSAPrivateKey();
    privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);

    ECDSAPublicKey publicKeyTemplate = new ECDSAPublicKey();
    // if key size is not specified in bits, then use 192 bit
    if (keySize == -1)
       keySize = 192;
    ObjectID curveOID = null;
    // The curve is picked by exact bit size. 191 and 192 map to different identifiers, and any
    // size not listed, such as 384, throws InvalidParameterException.
    switch (keySize){
      case 163: curveOID = new ObjectID("1.2.840.10045.3.0.1");
                break;
      case 176: curveOID = new ObjectID("1.2.840.10045.3.0.4");
                break;
      // 191 and 192 are separate cases, so a caller that asks for 191 does not get the 192-bit
      // default curve.
      case 191: curveOID = new ObjectID("1.2.840.10045.3.0.5");
                break;
      case 192: curveOID = new ObjectID("1.2.840.10045.3.1.1");
                break;
      case 208: curveOID = new ObjectID("1.2.840.10045.3.0.10");
                break;
      case 224: curveOID = new ObjectID("1.3.132.0.33");
                break;
      case 239: curveOID = new ObjectID("1.2.840.10045.3.1.4");
                break;
      case 256: curveOID = new ObjectID("1.2.840.10045.3.1.7");
                break;
      default:   throw new InvalidParameterException("Unsupported key size: " + keySize);
    }
    // The curve is given by name. Its object identifier is DER-encoded and stored as the EC
    // parameters of the public key template, and no explicit curve parameters are set.
    publicKeyTemplate.getEcdsaParams().setByteArrayValue(DerCoder.encode(curveOID));
    publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Key-pair generation parameters are not supported for EC keys.
   *
   * @param	spec		the algorithm parameter
   * @return	never returns
   * @exception	InvalidAlgorithmParameterException	always
   */
  private KeyPair getECDSAKeyPairTemplate (AlgorithmParameterSpec spec)
                     throws InvalidAlgorithmParameterException
  {
    // Every call throws, whatever spec is passed. EC key pairs can only be chosen by key size.
    throw new InvalidAlgorithmParameterException(
        "This implementation does not support key-pair generation parameters.");
  }

  /**
   * Create a KEA key pair from the key size with the provider's default parameters.
   *
   * @param	keySize		the key size in bits
   * @return	the template for generating a KEA key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  private KeyPair getKEAKeyPairTemplate (int keySize)
  {
    KEAPrivateKey privateKeyTemplate = new KEAPrivateKey();
    privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);

    KEAPublicKey publicKeyTemplate = new KEAPublicKey();
    // if key size is not specified in bits, then use 1024 bit
    if (keySize == -1)
       keySize = 1024;
    switch (keySize){
       case 512:
                  // KEA key pairs reuse the DSA prime, subprime and base tables. They support the
                  // same sizes, 512, 768 and 1024 bits, and any other size, 2048 included, throws.
                  publicKeyTemplate.getPrime().setByteArrayValue(DSAp512);
                  publicKeyTemplate.getSubprime().setByteArrayValue(DSAq512);
                  publicKeyTemplate.getBase().setByteArrayValue(DSAg512);
                  break;

       case 768:
                  publicKeyTemplate.getPrime().setByteArrayValue(DSAp768);
                  publicKeyTemplate.getSubprime().setByteArrayValue(DSAq768);
                  publicKeyTemplate.getBase().setByteArrayValue(DSAg768);
                  break;
       case 1024:
                  publicKeyTemplate.getPrime().setByteArrayValue(DSAp1024);
                  publicKeyTemplate.getSubprime().setByteArrayValue(DSAq1024);
                  publicKeyTemplate.getBase().setByteArrayValue(DSAg1024);
                  break;
       default:   throw new InvalidParameterException("Unsupported key size: " + keySize);
    }

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Create a KEA key pair from the algorithm parameters.
   *
   * @param	spec		the algorithm parameter
   * @return	the template for generating a KEA key pair
   * @exception	InvalidAlgorithmParameterException	if the parameters are not supported
   */
  private KeyPair getKEAKeyPairTemplate (AlgorithmParameterSpec spec)
                     throws InvalidAlgorithmParameterException
  {
    // KEA parameters are taken from a DSAParameterSpec, because the prime, subprime and base have
    // the same shape as DSA domain parameters.
    if (!(spec instanceof DSAParameterSpec)) {
       throw new InvalidAlgorithmParameterException(
            "Unsupported algorithm parameters: " +  spec);
    }
    DSAParameterSpec dsaSpec = (DSAParameterSpec) spec;

    KEAPrivateKey privateKeyTemplate = new KEAPrivateKey();
    privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);

    KEAPublicKey publicKeyTemplate = new KEAPublicKey();
    byte prime[]    = Util.unsignedBigIntergerToByteArray(dsaSpec.getP());
    byte subprime[] = Util.unsignedBigIntergerToByteArray(dsaSpec.getQ());
    byte base[] = Util.unsignedBigIntergerToByteArray(dsaSpec.getG());
    publicKeyTemplate.getPrime().setByteArrayValue(prime);
    publicKeyTemplate.getSubprime().setByteArrayValue(subprime);
    publicKeyTemplate.getBase().setByteArrayValue(base);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * A key is generated from the stored template, changed by the key size
   * and extended by the token and flag parameters.
   *
   * @param	algorithm	the requesting algorithm
   * @param	keySize		the key size in bits, or -1 for the default size
   * @return	the template for generating a key
   * @exception	InvalidParameterException	if the key size is not supported
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate (final String algorithm,
                                                   final int keySize)
                                            throws InvalidParameterException
  {
    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate;
    // Algorithm names are matched case-sensitively here, unlike the equalsIgnoreCase checks in the
    // conversion code. For example, "aes" ends at the unknown algorithm exception.
    if (algorithm.equals("AES")){
      if (keySize != -1
          && keySize != 128 && keySize != 192 && keySize != 256)
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new AESSecretKey();
      // ValueLen is in bytes and rounds the bit size up: 128 gives (128+7)/8 = 16, 192 gives 24
      // and 256 gives 32. With -1 (no size given), 16 bytes are used.
      int keyLen = (keySize == -1) ? 16 : (keySize + 7) / 8;
      ((AESSecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("CAST128")){
      // CAST128 accepts whole bytes from 8 to 128 bits, that is 1 to 16 bytes. With no size given,
      // it defaults to 16 bytes.
      if (keySize != -1
          && (keySize < 8 || keySize > 128 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new CAST128SecretKey();
      int keyLen = (keySize == -1) ? 16 : (keySize + 7) / 8;
      ((CAST128SecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("CAST3")){
      // CAST3 accepts whole bytes from 8 to 64 bits, that is 1 to 8 bytes. With no size given, it
      // defaults to 8 bytes.
      if (keySize != -1
          && (keySize < 8 || keySize > 64 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new CAST3SecretKey();
      int keyLen = (keySize == -1) ? 8 : (keySize + 7) / 8;
      ((CAST3SecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("CAST")){
      // CAST accepts whole bytes from 8 to 64 bits, that is 1 to 8 bytes. With no size given, it
      // defaults to 8 bytes.
      if (keySize != -1
          && (keySize < 8 || keySize > 64 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new CASTSecretKey();
      int keyLen = (keySize == -1) ? 8 : (keySize + 7) / 8;
      ((CASTSecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("DES2")){
      // 112 and 128 both name the same double-length DES key, without and with parity bits. No
      // ValueLen is set because the key type fixes the length.
      if (keySize != -1
          && keySize != 112 && keySize != 128)
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new DES2SecretKey();
    }
    else if (algorithm.equals("DESede")){
      // 168 and 192 both name the same triple-length DES key, without and with parity bits. The
      // key type fixes the length, so no ValueLen is set.
      if (keySize != -1
          && keySize != 168 && keySize != 192)
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new DES3SecretKey();
    }
    else if (algorithm.equals("DES")){
      // 56 and 64 both name a single DES key, without and with parity bits. The key type fixes the
      // length, so no ValueLen is set.
      if (keySize != -1
          && keySize != 56 && keySize != 64)
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new DESSecretKey();
    }
    else if (algorithm.equals("GenericSecret")){
      // Generic secret keys have a lower bound of 8 bits and must be whole bytes, with no upper
      // bound.
      if (keySize != -1
          && (keySize < 8 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new GenericSecretKey();
      int keyLen = (keySize == -1) ? 16 : (keySize + 7) / 8;
      ((GenericSecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("IDEA")){
      // IDEA has a fixed 128-bit key, so only 128 or -1 is accepted and no ValueLen is set.
      if (keySize != -1 && keySize != 128)
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new IDEASecretKey();
    }
    else if (algorithm.equals("RC2")){
      // RC2 accepts whole bytes from 8 to 1024 bits, that is 1 to 128 bytes.
      if (keySize != -1
          && (keySize < 8 || keySize > 1024 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new RC2SecretKey();
      int keyLen = (keySize == -1) ? 16 : (keySize + 7) / 8;
      ((RC2SecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("RC4")){
      // RC4 accepts whole bytes from 8 to 2048 bits, that is 1 to 256 bytes.
      if (keySize != -1
          && (keySize < 8 || keySize > 2048 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new RC4SecretKey();
      int keyLen = (keySize == -1) ? 16 : (keySize + 7) / 8;
      ((RC4SecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else if (algorithm.equals("RC5")){
      // RC5 accepts whole bytes up to 2040 bits. For example, 2040 gives (2040+7)/8 = 255 bytes.
      if (keySize != -1
          && (keySize < 0 || keySize > 2040 || keySize % 8 != 0))
        throw new InvalidParameterException("Invalid key size: " + keySize);

      keyTemplate = new RC5SecretKey();
      int keyLen = (keySize == -1) ? 16 : (keySize + 7) / 8;
      ((RC5SecretKey)keyTemplate).getValueLen().setLongValue(new Long(keyLen));
    }
    else
      throw new IAIKPkcs11Exception("Unknown algorithm: " + algorithm);

    // Generated secret keys are session objects. Only key pairs from getKeyPairGeneratorTemplate
    // become token objects.
    keyTemplate.getToken().setBooleanValue(Boolean.FALSE);
    keyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
    keyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

    return keyTemplate;
  }

  /**
   * Key generation parameters are not supported by this implementation.
   *
   * @param	algorithm		the requesting algorithm
   * @param	algParams		the algorithm parameters
   * @return	never returns
   * @exception	InvalidAlgorithmParameterException	always
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate (
				    final String algorithm,
				    final AlgorithmParameterSpec algParams)
  			       throws InvalidAlgorithmParameterException
  {
    // Every call throws, whatever algParams holds.
    throw new InvalidAlgorithmParameterException(
				    "params must be null or instance of PKCS11KeyGenerationSpec");
  }

  /**
   * A key pair is generated from the stored template, changed by the key size
   * and extended by the token and flag parameters.
   *
   * @param	algorithm	the requesting algorithm
   * @param	keySize		the key size in bits
   * @return	the template for generating a key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  public KeyPair getKeyPairGeneratorTemplate (
					final String algorithm,
					final int keySize)
                                   throws InvalidParameterException
  {
    KeyPair keyPairTemplate = null;
    // Generated key pairs are always token objects. Converted keys and generated secret keys are
    // always session objects.
    boolean isToken = true;  // always true for key pairs
    if (algorithm.equals("RSA") || algorithm.equals("RSA/X9.31"))
      keyPairTemplate = getRSAKeyPairTemplate(keySize);
    else if (algorithm.equals("DH"))
      keyPairTemplate = getDHKeyPairTemplate(keySize);
    else if (algorithm.equals("DH/X9.42"))
      keyPairTemplate = getX942DHKeyPairTemplate(keySize);
    else if (algorithm.equals("DSA"))
      keyPairTemplate = getDSAKeyPairTemplate(keySize);
    else if (algorithm.equals("ECDSA"))
      keyPairTemplate = getECDSAKeyPairTemplate(keySize);
    else if (algorithm.equals("KEA"))
      keyPairTemplate = getKEAKeyPairTemplate(keySize);
    else
      throw new IAIKPkcs11Exception("Unknown algorithm: " + algorithm);

    // Only the private key template gets TOKEN, PRIVATE and SENSITIVE here. The public template
    // keeps whatever the per-algorithm helper set.
    setDefaultKeyPairTemplateAttributes (keyPairTemplate, isToken);
    return keyPairTemplate;
  }

  /**
   * A key pair is generated from the stored template, changed by the algorithm parameters
   * and extended by the token and flag parameters.
   *
   * @param	algorithm	the requesting algorithm
   * @param	algParams	the algorithm specific parameters
   * @return	the template for generating a key pair
   * @exception	InvalidAlgorithmParameterException	if the parameters are not supported
   */
  public KeyPair getKeyPairGeneratorTemplate (
				    final String algorithm,
				    final AlgorithmParameterSpec algParams)
               throws InvalidAlgorithmParameterException
  {
    KeyPair keyPairTemplate = null;
    boolean isToken = true;  // always true for key pairs
    if (algorithm.equals("RSA") || algorithm.equals("RSA/X9.31"))
      keyPairTemplate = getRSAKeyPairTemplate(algParams);
    else if (algorithm.equals("DH"))
      keyPairTemplate = getDHKeyPairTemplate(algParams);
    else if (algorithm.equals("DH/X9.42"))
      keyPairTemplate = getX942DHKeyPairTemplate(algParams);
    else if (algorithm.equals("DSA"))
      keyPairTemplate = getDSAKeyPairTemplate(algParams);
    else if (algorithm.equals("ECDSA"))
      keyPairTemplate = getECDSAKeyPairTemplate(algParams);
    else if (algorithm.equals("KEA"))
      keyPairTemplate = getKEAKeyPairTemplate(algParams);
    else
      throw new IAIKPkcs11Exception("Unknown algorithm: " + algorithm);

    setDefaultKeyPairTemplateAttributes (keyPairTemplate, isToken);
    return keyPairTemplate;
  }

  /**
   * Create a RSA key pair from the key size with a public exponent of 65537.
   * If keySize is -1, then a key size of 1024 bit will be used.
   *
   * @param	keySize		the key size in bits
   * @return	the template for generating a RSA key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  private KeyPair getRSAKeyPairTemplate (int keySize) {
    // Only negative sizes other than -1 are rejected here. Any other value is passed on as the
    // modulus length, and -1 means the 1024-bit default.
    if (keySize != -1 && keySize < 0)
      throw new InvalidParameterException("Invalid key size: " + keySize);

    int modulusBits = (keySize == -1) ? 1024 : keySize;

    RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
    RSAPublicKey publicKeyTemplate = new RSAPublicKey();
    // The modulus length goes on the public template. The private template stays empty until
    // setDefaultKeyPairTemplateAttributes marks it.
    publicKeyTemplate.getModulusBits().setLongValue(new Long(modulusBits));
    // F4 holds the RSA public exponent as three big-endian bytes: 0x01·65536 + 0x00·256 + 0x01 =
    // 65537. The leading byte is below 0x80, so the value reads as positive whether the attribute
    // is taken as signed or unsigned.
    publicKeyTemplate.getPublicExponent().setByteArrayValue(F4);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Key-pair generation parameters are not supported for RSA keys.
   *
   * @param	spec		the algorithm parameter
   * @return	never returns
   * @exception	InvalidAlgorithmParameterException	always
   */
  private KeyPair getRSAKeyPairTemplate (AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    // Every call throws, whatever spec is passed. RSA key pairs can only be sized by an int.
    throw new InvalidAlgorithmParameterException(
        "This implementation does not support key-pair generation parameters.");
  }

  /**
   * Spec classes are matched ignoring case. Only DES and DESede have typed specs, and every other
   * algorithm, "Generic" included, uses SecretKeySpec.
   */
  private Class getSecretKeySpecClass (String algorithm) {

    Class clazz;
    if (algorithm.equalsIgnoreCase("DES")) 
      clazz = DESKeySpec.class;
    else if (algorithm.equalsIgnoreCase("DESede"))
      clazz = DESedeKeySpec.class;
    else
      clazz = SecretKeySpec.class;
 
    return clazz;  
  }

  /**
   * Create a X.942 DH key pair from the key size with the PKCS#11 default parameter.
   * <ul>
   * <li>A default prime will be used for key sizes of 512, 768, 1024, and 2048 bit.</li>
   * <li>The default for key size is a 1024 bit prime.</li>
   * </ul>
   *
   * @param	keySize		the key size in bits
   * @return	the template for generating a DH key pair
   * @exception	InvalidParameterException	if the key size is not supported
   */
  private KeyPair getX942DHKeyPairTemplate (int keySize)
  {

    X942DHPrivateKey privateKeyTemplate = new X942DHPrivateKey();
    privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);

    X942DHPublicKey publicKeyTemplate = new X942DHPublicKey();
    // if key size is not specified in bits, then use 1024 bit
    if (keySize == -1)
       keySize = 1024;
    switch (keySize){
       case 512:
                  publicKeyTemplate.getPrime().setByteArrayValue(X942DHp512);
                  publicKeyTemplate.getSubprime().setByteArrayValue(X942DHq512);
                  publicKeyTemplate.getBase().setByteArrayValue(X942DHg512);
                  break;
       case 768:
                  publicKeyTemplate.getPrime().setByteArrayValue(X942DHp768);
                  publicKeyTemplate.getSubprime().setByteArrayValue(X942DHq768);
                  publicKeyTemplate.getBase().setByteArrayValue(X942DHg768);
                  break;
       case 1024:
                  publicKeyTemplate.getPrime().setByteArrayValue(X942DHp1024);
                  publicKeyTemplate.getSubprime().setByteArrayValue(X942DHq1024);
                  publicKeyTemplate.getBase().setByteArrayValue(X942DHg1024);
                  break;
       case 2048:
                  publicKeyTemplate.getPrime().setByteArrayValue(X942DHp2048);
                  publicKeyTemplate.getSubprime().setByteArrayValue(X942DHq2048);
                  publicKeyTemplate.getBase().setByteArrayValue(X942DHg2048);
                  break;
       // Only 512, 768, 1024 and 2048 bits are accepted. Each size sets prime, subprime and base
       // from the matching X942DH tables.
       default:   throw new InvalidParameterException("Unsupported key size: " +  keySize);
    }

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * Create a X.942 DH key pair from the algorithm parameters.
   *
   * @param	spec		the algorithm parameter
   * @return	the template for generating a DH key pair
   * @exception	InvalidAlgorithmParameterException	if the parameters are not supported
   */
  private KeyPair getX942DHKeyPairTemplate (AlgorithmParameterSpec spec)
                     throws InvalidAlgorithmParameterException
  {
    // X9.42 parameters need a subprime, which DHParameterSpec does not carry. For that reason a
    // DSAParameterSpec (p, q, g) is required here, and a DHParameterSpec is rejected.
    if (!(spec instanceof DSAParameterSpec)) {
       throw new InvalidAlgorithmParameterException(
            "Unsupported algorithm parameters: " +  spec);
    }
    DSAParameterSpec dsaSpec = (DSAParameterSpec) spec;


    X942DHPrivateKey privateKeyTemplate = new X942DHPrivateKey();

    privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);

    X942DHPublicKey publicKeyTemplate = new X942DHPublicKey();
    byte prime[] = Util.unsignedBigIntergerToByteArray(dsaSpec.getP());
    byte subprime[]  = Util.unsignedBigIntergerToByteArray(dsaSpec.getQ());
    byte base[]  = Util.unsignedBigIntergerToByteArray(dsaSpec.getG());
    publicKeyTemplate.getPrime().setByteArrayValue(prime);
    publicKeyTemplate.getSubprime().setByteArrayValue(subprime);
    publicKeyTemplate.getBase().setByteArrayValue(base);

    return new KeyPair(publicKeyTemplate, privateKeyTemplate);
  }

  /**
   * A key has been passed to a Cipher. If configured this method converts
   * the external key into a token object.
   *
   * @param	algorithm	the requesting algorithm
   * @param	usage		the key usage (Cipher.ENCRYPT_MODE, ...)
   * @param	key		the key that has been passed to the Cipher
   * @return	the converted PKCS#11 key or this key
   * @exception	InvalidKeyException	if the converted key is not accepted
   */
  public Key handleCipherKey (final String algorithm, final int usage, final Key key)
                        throws InvalidKeyException
  {
    // Keys that are already PKCS#11 keys pass through unchanged, so a converted key is never
    // converted again. Without a provider instance the key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertCipherKey(provider, algorithm, key, usage);
    }

    return key;
  }

 /**
  * Returns   the   key   that   will  be  used  for  the  subsequent  key
  * agreement  phases  by  calling   {@link   #handleKeyAgreementPhaseKey
  * handleKeyAgreementPhaseKey}.
  *
  * @param	algorithm	the requesting algorithm
  * @param	key		the private key that has been passed to the init method of KeyAgreement
  * @param	parameterSpec	the algorithm paramzeterSpec
  * @return	the converted private PKCS#11 key or this key
  * @exception	InvalidKeyException	if the converted key is not accepted
  */
  public Key handleKeyAgreementKey (final String algorithm, final Key key, AlgorithmParameterSpec parameterSpec)
                                            throws InvalidKeyException
  {
    // This runs only with auto conversion on and for a key that is not yet a PKCS#11 key. Without
    // a provider instance the key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertKeyAgreementKey(provider, algorithm, key);
    }

    return key;
  }

 /**
  * Converts the passed key into a PKCS#11 key which than may be used in
  * a call of doPhase in KeyAgreement.
  *
  * @param	algorithm	the requesting algorithm
  * @param	key		the key that has been passed to the doPhase method of KeyAgreement
  * @return	the converted public PKCS#11 key or this key
  * @exception	InvalidKeyException	if the converted key is not accepted
  */
  public Key handleKeyAgreementPhaseKey (final String algorithm, final Key key)
                                            throws InvalidKeyException
  {
    // This runs only with auto conversion on and for a key that is not yet a PKCS#11 key. Without
    // a provider instance the key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertKeyAgreementPhaseKey(provider, algorithm, key);
    }

    return key;
  }

  /**
   * Private keys are generated. If autoconversion has been configured, then a template
   * is created for this key and why loading with the given spec the token key object
   * will be returned.
   *
   * @param	algorithm	the requesting algorithm
   * @param	keySpec		the key specification for direct loading
   * @return	the PKCS#11 key specification or the passed spec
   * @exception	InvalidKeySpecException	if the key specification is not accepted
   */
  public KeySpec handleKeyFactoryGeneratePrivate (
						final String algorithm,
						final KeySpec keySpec)
                                                throws InvalidKeySpecException
  {
    // A spec that is already a PKCS11KeySpec is returned as it is, so it is never wrapped twice.
    if (this.autoconvert_ && !(keySpec instanceof PKCS11KeySpec)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return keySpec;

       return convertKeyFactoryGeneratePrivate(provider, algorithm, keySpec);
    }
    return keySpec;
  }

  /**
   * Public keys are generated. If autoconversion has been configured, then a template
   * is created for this key and why loading with the given spec the token key object
   * will be returned.
   *
   * @param	algorithm	the requesting algorithm
   * @param	keySpec		the key specification for direct loading
   * @return	the PKCS#11 key specification or the passed spec
   * @exception	InvalidKeySpecException	if the key specification is not accepted
   */
  public KeySpec handleKeyFactoryGeneratePublic (
						final String algorithm,
						final KeySpec keySpec)
                                                throws InvalidKeySpecException
  {
    // A spec that is already a PKCS11KeySpec is returned as it is, so it is never wrapped twice.
    if (this.autoconvert_ && !(keySpec instanceof PKCS11KeySpec)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return keySpec;

       return convertKeyFactoryGeneratePublic(provider, algorithm, keySpec);
    }

    return keySpec;
  }

  /**
   * A java key has been passed to a KeyFactory translateKey method. If configured this method
   * converts the external key into a token object.
   *
   * @param	algorithm	the requesting algorithm
   * @param	key		the key that has been passed to a KeyFactory translateKey()
   * @return	the converted PKCS#11 key object or the passed key
   * @exception	InvalidKeyException	if the converted key is not accepted
   */
  public Key handleKeyFactoryTranslateKey (final String algorithm, final Key key)
                                               throws InvalidKeyException
  {
    // Keys that are already PKCS#11 keys pass through unchanged. Without a provider instance the
    // key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertKeyFactoryTranslateKey(provider, algorithm, key);
    }

    return key;
  }

  /**
   * A secret key has been passed to a Mac which is a create method.
   * If configured this method converts the external key into a token object.
   *
   * @param	algorithm	the requesting algorithm
   * @param	key		the key that has been passed to the Mac
   * @return	the converted PKCS#11 key or this key
   * @exception	InvalidKeyException	if the converted key is not accepted
   */
  public Key handleMacKey (final String algorithm, final Key key)
                                               throws InvalidKeyException
  {
    // Keys that are already PKCS#11 keys pass through unchanged. Without a provider instance the
    // key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertMacKey(provider, algorithm, key);
    }

    return key;
  }

  /**
   * A secret key has been passed to a SecretKeyFactory generate method. If configured this method returns
   * a PKCS11KeySpec to create a real PKCS#11 key object within SecretKeyFactory.generateSecret(KeySpec).
   *
   * @param	algorithm	the requesting algorithm
   * @param	keySpec		the key specification for direct loading
   * @return	the PKCS#11KeySpec or the passed spec
   */
  public KeySpec handleSecretKeyFactoryGenerateSecret (
		final String algorithm, final KeySpec keySpec)
                                               throws InvalidKeySpecException
  {
    // A spec that is already a PKCS11KeySpec is returned as it is, so it is never wrapped twice.
    if (this.autoconvert_ && !(keySpec instanceof PKCS11KeySpec)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return keySpec;

       return convertSecretKeyFactoryGenerateSecret(provider, algorithm, keySpec);
    }

    return keySpec;
  }

  /**
   * A secret key has been passed to a SecretKeyFactory get/translate method. 
   * If configured the key material of the java key will be used and the 
   * PKCS#11 key will be generated by the Token and returned.
   *
   * @param	algorithm	the requesting algorithm
   * @param	key		the key that has been passed to the SecretKeyfactory
   * @return	the converted PKCS#11 key or the passed key
   */
  public SecretKey handleSecretKeyFactoryTranslateKey (final String algorithm,
                                                               final SecretKey key)
                                                throws InvalidKeyException
  {
    // Keys that are already PKCS#11 keys pass through unchanged. Without a provider instance the
    // key is returned as passed.
    if (autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertSecretKeyFactoryTranslateKey(provider, algorithm, key);
    }

    return key;
  }

  /**
   * A private key has been passed to a Signature istance. If configured this method converts
   * the external key into a token object.
   *
   * @param	algorithm	the requesting algorithm
   * @param	key		the private key object that has been passed to the Signature instance.
   * @return	the converted PKCS#11 key the passed key
   * @exception	InvalidKeyException	if the converted key is not accepted
   */
  public PrivateKey handleSignatureKey (final String algorithm, final PrivateKey key)
                                               throws InvalidKeyException
  {
    // Keys that are already PKCS#11 keys pass through unchanged. Without a provider instance the
    // key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertSignatureKey(provider, algorithm, key);
    } 

    return key;
  }

  /**
   * A public key object has been passed to a Signature instance. If configured
   * this method converts the external key into a token object.
   *
   * @param	algorithm	the requesting algorithm
   * @param	key		the public key object that has been passed to the Signature instance.
   * @return	the converted PKCS#11 key or the passed key
   * @exception	InvalidKeyException	if the converted key is not accepted
   */
  public PublicKey handleVerificationKey  (final String algorithm,
                                                   final PublicKey key)
                                               throws InvalidKeyException
  {
    // Keys that are already PKCS#11 keys pass through unchanged. Without a provider instance the
    // key is returned as passed.
    if (this.autoconvert_ && !(key instanceof IAIKPKCS11Key)) {

       final IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance(1);
       if (provider == null)
           return key;

       return convertVerificationKey(provider, algorithm, key);
    }

    return key;
  }

   /**
   * Indicates if external keys are pre checked and converted with autoconversion. 
   *
   * @return	true if external keys will be converted
   */
  public boolean isAutoConversion () {
    return autoconvert_;
  }

  /**
   * Trigers autoconversion for external keys. 
   *
   * @param	autoConversion	true for external keys to be converted
   */
  public void setAutoConversion (final boolean autoConversion) {
    // This affects only this handler instance and only later calls. Keys converted earlier stay in
    // the cache, and the properties are not changed.
    this.autoconvert_ = autoConversion;
  }

  /**
   * Set the token, private and sensitive attributes of the private key template.
   *
   * @param	keyPairTemplate		the public and private key template
   * @param	isToken			true if it is a token object
   */
  private void setDefaultKeyPairTemplateAttributes (
		final KeyPair keyPairTemplate,
		final boolean isToken)
  {
    //set implicitly private attributes
    iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = keyPairTemplate.getPrivateKey();
    // This sets the token flag of the private key only. Callers in this class always pass true.
    privateKeyTemplate.getToken().setBooleanValue(new Boolean(isToken));
    // Like converted keys, generated private keys are marked PRIVATE and SENSITIVE.
    privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
    privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
  }

}
