package AlmeVio;

import java.security.MessageDigest;

/**
 * The Keccak sponge of SHA-3 (FIPS 202): minLength is the rate in bytes, maxLength the length of
 * the hash in bits; init() empties the state.
 */
public class BaseSettings extends MessageDigest implements Cloneable {
  private static final long[] RC = new long[24];
  private static final int[] ROT = new int[25];

  static {
    // Round constants from the LFSR of FIPS 202 3.2.5, rotation offsets from 3.2.2.
    int r = 1;
    for (int i = 0; i < 24; i++)
      for (int j = 0; j < 7; j++) {
        if ((r & 1) != 0)
          RC[i] |= 1L << ((1 << j) - 1);
        r = (r & 0x80) != 0 ? (r << 1) ^ 0x171 : r << 1;
      }
    for (int t = 0, x = 1, y = 0; t < 24; t++) {
      ROT[x + 5 * y] = ((t + 1) * (t + 2) / 2) % 64;
      int next = (2 * x + 3 * y) % 5;
      x = y;
      y = next;
    }
  }

  protected int maxLength = 0;
  protected int minLength = 0;
  private long[] lanes = new long[25];
  private int position = 0;

  public BaseSettings() {
    super("SHA3");
  }

  public void init() {
    lanes = new long[25];
    position = 0;
  }

  protected void copyTo(BaseSettings other) {
    other.maxLength = maxLength;
    other.minLength = minLength;
    other.lanes = lanes.clone();
    other.position = position;
  }

  @Override
  protected void engineUpdate(byte input) {
    engineUpdate(new byte[] {input}, 0, 1);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      lanes[position / 8] ^= (long) (input[i] & 0xff) << (8 * (position % 8));
      if (++position == minLength) {
        permute();
        position = 0;
      }
    }
  }

  @Override
  protected byte[] engineDigest() {
    // SHA-3 padding: 0x06 after the message, 0x80 in the last byte of the block.
    lanes[position / 8] ^= 0x06L << (8 * (position % 8));
    lanes[(minLength - 1) / 8] ^= 0x80L << (8 * ((minLength - 1) % 8));
    permute();
    byte[] out = new byte[maxLength / 8];
    for (int i = 0; i < out.length; i++)
      out[i] = (byte) (lanes[i / 8] >>> (8 * (i % 8)));
    init();
    return out;
  }

  @Override
  protected void engineReset() {
    init();
  }

  private void permute() {
    long[] c = new long[5], b = new long[25];
    for (int round = 0; round < 24; round++) {
      for (int x = 0; x < 5; x++)
        c[x] = lanes[x] ^ lanes[x + 5] ^ lanes[x + 10] ^ lanes[x + 15] ^ lanes[x + 20];
      for (int x = 0; x < 5; x++) {
        long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
        for (int y = 0; y < 25; y += 5)
          lanes[y + x] ^= d;
      }
      for (int x = 0; x < 5; x++)
        for (int y = 0; y < 5; y++)
          b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(lanes[x + 5 * y], ROT[x + 5 * y]);
      for (int x = 0; x < 5; x++)
        for (int y = 0; y < 25; y += 5)
          lanes[y + x] = b[y + x] ^ (~b[y + (x + 1) % 5] & b[y + (x + 2) % 5]);
      lanes[0] ^= RC[round];
    }
  }
}
