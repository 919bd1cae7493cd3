package AlmeVio;

import java.security.MessageDigest;

/**
 * A hash fed in pieces: process adds bytes (and copies them to the output when that is another
 * place), finish adds the last ones and keeps the hash, reset starts again.
 */
public class DataProcessor {
  private final MessageDigest md;
  private byte[] hash;

  DataProcessor(MessageDigest md) {
    this.md = md;
  }

  public void reset() {
    md.reset();
    hash = null;
  }

  public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) {
    md.update(input, offset, length);
    if (output != null && (output != input || outputOffset != offset))
      System.arraycopy(input, offset, output, outputOffset, length);
    return length;
  }

  public void finish(byte[] input, int offset, int length) {
    md.update(input, offset, length);
    hash = md.digest();
  }

  /** The hash made by the last finish, null before it. */
  public byte[] getHash() {
    return hash;
  }

  public int getHashBits() {
    return md.getDigestLength() * 8;
  }
}
