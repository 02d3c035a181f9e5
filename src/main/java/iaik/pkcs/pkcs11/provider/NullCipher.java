/*
 * Implements a pass-through CipherSpi: every update and final call copies the input bytes
 * unchanged, and mode, padding, key and parameters are accepted and ignored. With a block size of
 * 1 and an output size equal to the input length, no bytes are buffered between calls.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;

/**
 * A cipher that leaves the data as it is. The provider offers it for a moment while it is
 * being registered (see {@link IAIKPkcs11#insertProviderAtForJDK14}).
 */
public class NullCipher extends CipherSpi {

  protected void engineSetMode(String mode) {
  }

  protected void engineSetPadding(String padding) {
  }

  protected int engineGetBlockSize() {
    return 1;
  }

  protected int engineGetOutputSize(int inputLen) {
    return inputLen;
  }

  /**
   * No IV or parameters exist, so both getters return null.
   */
  protected byte[] engineGetIV() {
    return null;
  }

  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) {
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] output = new byte[inputLen];
    System.arraycopy(input, inputOffset, output, 0, inputLen);
    return output;
  }

  /**
   * The output array must hold inputLen bytes from outputOffset, or arraycopy throws
   * IndexOutOfBoundsException.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
    System.arraycopy(input, inputOffset, output, outputOffset, inputLen);
    return inputLen;
  }

  /**
   * Nothing is held back, so finishing is the same copy as an update.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
    return engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
    return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

}
