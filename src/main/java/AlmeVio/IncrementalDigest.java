package AlmeVio;

import java.security.MessageDigest;

/**
 * A DataProcessor under the block-transform names.
 */
public class IncrementalDigest extends DataProcessor {
  IncrementalDigest(MessageDigest md) {
    super(md);
  }

  public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
    return process(input, offset, length, output, outputOffset);
  }

  public void transformFinalBlock(byte[] input, int offset, int length) {
    finish(input, offset, length);
  }
}
