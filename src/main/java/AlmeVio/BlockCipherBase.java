package AlmeVio;

import java.util.Arrays;

/**
 * A block cipher over AbstractBufferedCipher: every mode passes `block` to transformBlock, which a
 * subclass runs through its keyed block function in place; the IV is the first chaining value.
 * Input is whole blocks (no padding); CFB and OFB may end in a part block.
 */
abstract class BlockCipherBase extends AbstractBufferedCipher {
  protected byte[] block;
  protected boolean keyReady = false;
  protected boolean ivReady = false;
  private byte[] chain;

  protected BlockCipherBase(byte[] iv, int block, int output, int mode, int stride, int padding) {
    super(iv, block, output, mode, stride);
    this.block = new byte[block];
    chain = iv == null ? new byte[block] : iv.clone();
  }

  protected abstract void transformBlock() throws Exception;

  /** kind: E electronic codebook, C CBC encrypt, D CBC decrypt, F CFB, O OFB. */
  private void run(char kind, byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    for (int i = 0; i < length; i += blockSize) {
      byte[] in = Arrays.copyOfRange(source, offset + i, offset + i + blockSize);
      System.arraycopy(kind == 'F' || kind == 'O' ? chain : in, 0, block, 0, blockSize);
      for (int j = 0; kind == 'C' && j < blockSize; j++)
        block[j] ^= chain[j];
      transformBlock();
      if (kind == 'C' || kind == 'O')
        chain = block.clone();
      for (int j = 0; kind != 'E' && kind != 'C' && j < blockSize; j++)
        block[j] ^= kind == 'D' ? chain[j] : in[j];
      if (kind == 'D')
        chain = in;
      else if (kind == 'F')
        chain = block.clone();
      System.arraycopy(block, 0, destination, targetOffset + i, Math.min(blockSize, length - i));
    }
  }

  @Override
  public byte[] transform(byte[] source, int offset, int length) throws Exception {
    byte[] out = new byte[length];
    return Arrays.copyOf(out, process(source, offset, length, out, 0));
  }

  @Override
  protected byte[] doFinal(byte[] source, int offset, int length) throws Exception {
    return transform(source, offset, length);
  }

  @Override
  protected void encryptEcb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('E', source, offset, length, destination, targetOffset);
  }

  @Override
  protected void decryptEcb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('E', source, offset, length, destination, targetOffset);
  }

  @Override
  protected void processBypass(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('E', source, offset, length, destination, targetOffset);
  }

  @Override
  protected void encryptCbc(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('C', source, offset, length, destination, targetOffset);
  }

  @Override
  protected void decryptCbc(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('D', source, offset, length, destination, targetOffset);
  }

  @Override
  protected void encryptCfb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('F', source, offset, length, destination, targetOffset);
  }

  @Override
  protected void encryptOfb(byte[] source, int offset, int length, byte[] destination, int targetOffset) throws Exception {
    run('O', source, offset, length, destination, targetOffset);
  }
}
