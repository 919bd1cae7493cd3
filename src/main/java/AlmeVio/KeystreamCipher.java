package AlmeVio;

/**
 * A stream cipher over BlockCipherBase: generateBlock XORs the next keystream block into
 * workBuffer, and every mode XORs the input with that keystream, carried on across calls.
 */
abstract class KeystreamCipher extends BlockCipherBase {
  private byte[] keystream = null;
  private int used = 0;

  protected KeystreamCipher(byte[] iv, int block, int output, int mode, int stride) {
    super(iv, block, output, mode, stride, 0);
  }

  protected abstract void generateBlock() throws Exception;

  @Override
  protected void processBypass(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    for (int i = 0; i < length; i++) {
      if (keystream == null || used == keystream.length) {
        // An all-zero buffer comes back as the keystream itself.
        java.util.Arrays.fill(workBuffer, (byte) 0);
        generateBlock();
        keystream = workBuffer.clone();
        used = 0;
      }
      destination[targetOffset + i] = (byte) (source[offset + i] ^ keystream[used++]);
    }
  }

  /** Run through the block modes, a block is XORed with the keystream too. */
  @Override
  protected void transformBlock() throws Exception {
    processBypass(block, 0, block.length, block, 0);
  }
}
