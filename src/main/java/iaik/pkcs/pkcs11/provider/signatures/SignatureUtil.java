package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Util;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * This utility class for some signature conversions.
 * 
 */
public abstract class SignatureUtil {
  
  protected SignatureUtil() {
    
  }

  /**
   * Convert an ASN.1 encoded r and s in a sequence to a concatenation of the
   * byte representation of these two.
   * 
   * @param signature
   *          r and s encoded in an ASN.1 sequence.
   * @param componentLength
   *          the length in bytes of one component (r or s).
   * @return the concatenation of the byte representations of r and s.
   * @throws SignatureException
   *           if something is wrong.
   */
  public static byte[] ASN1toRS(byte[] signature, int componentLength)
      throws SignatureException {
    try {
      ASN1 r_and_s_asn1 = new ASN1(signature);

      if (!r_and_s_asn1.toASN1Object().isA(ASN.SEQUENCE)) {
        throw new SignatureException("Error decoding r and s. The ASN.1 object is no SEQUENCE.");
      }

      if (r_and_s_asn1.countComponents() != 2) {
        throw new SignatureException("Error decoding r and s. The number of components is not 2.");
      }

      ASN1Object r_asn1 = r_and_s_asn1.getComponentAt(0);
      ASN1Object s_asn1 = r_and_s_asn1.getComponentAt(1);
      // The casts assume both components are INTEGERs. Any other type raises ClassCastException,
      // which the catch below reports as SignatureException.
      BigInteger r = (BigInteger) r_asn1.getValue();
      BigInteger s = (BigInteger) s_asn1.getValue();

      // get the binary representations
      byte[] r_bytes = Util.unsignedBigIntergerToByteArray(r);
      // Unsigned conversion, so a leading sign byte from the DER encoding does not count toward
      // the length.
      byte[] s_bytes = Util.unsignedBigIntergerToByteArray(s);

      // A componentLength of zero or less pads both parts to the longer one. Example: r of 31
      // bytes, s of 32 bytes, componentLength 32 gives 64 bytes, with r starting at offset 1
      // behind one zero byte and s at offset 32.
      int fill = componentLength > 0 ? componentLength : Math.max(r_bytes.length, s_bytes.length);

      // construct the result
      byte[] result = new byte[2 * fill];
      // If a component is longer than fill, the offset goes negative and arraycopy throws; this
      // ends up as a SignatureException.
      System.arraycopy(r_bytes, 0, result, fill - r_bytes.length, r_bytes.length);
      System.arraycopy(s_bytes, 0, result, 2 * fill - s_bytes.length, s_bytes.length);

      return result;
    }
    catch (Exception e) {
      // Every failure, including the SignatureExceptions thrown above, is wrapped again here, so
      // callers only see this one type.
      throw new SignatureException("Error decoding r and s: " + e.toString());
    }
  }

  /**
   * Convert a concatenation of the byte representations of r and s to an ASN.1
   * encoded sequence of these two.
   * 
   * @param signature
   *          the concatenation of the byte representations of r and s.
   * @return the ASN.1 encoded sequence of these two.
   * @throws SignatureException
   *           if something goes wrong.
   */
  public static byte[] RStoASN1(byte[] signature) throws SignatureException {
    // Each half is taken as one component. With an odd length the last byte is ignored; for
    // example, 65 bytes gives two 32-byte halves.
    int len = signature.length / 2;

    byte[] r = new byte[len];
    byte[] s = new byte[len];

    System.arraycopy(signature, 0, r, 0, len);
    System.arraycopy(signature, len, s, 0, len);

    // Signum 1 keeps a set high bit from making the value negative. The DER INTEGER encoding then
    // adds a leading zero byte where needed.
    BigInteger bi_r = new BigInteger(1, r);
    BigInteger bi_s = new BigInteger(1, s);

    ConstructedType r_and_s_asn1 = new SEQUENCE();

    try {
      r_and_s_asn1.addComponent(new INTEGER(bi_r));
      r_and_s_asn1.addComponent(new INTEGER(bi_s));

      return new ASN1(r_and_s_asn1).toByteArray();
    }
    catch (CodingException e) {
      throw new SignatureException("Error encoding r and s: " + e.toString());
    }
  }

}
