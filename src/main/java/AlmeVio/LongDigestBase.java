package AlmeVio;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The 64-bit SHA-2 core (FIPS 180-4): 128-byte blocks, eight 64-bit state words, 80 rounds. It
 * starts from the SHA-512 values; a subclass puts its own into state in initState and sets
 * digestBits, the length of the hash taken from the front of the state.
 */
public class LongDigestBase extends MessageDigest implements Cloneable {
  private static final long[] K = new long[80];
  private static final long[] IV = new long[8];

  static {
    // The first 64 bits of the fractional parts of the cube roots of the first 80 primes, and of
    // the square roots of the first 8.
    BigInteger p = BigInteger.ONE;
    for (int i = 0; i < 80; i++) {
      p = p.nextProbablePrime();
      BigInteger n = p.shiftLeft(192), x = BigInteger.ONE.shiftLeft(n.bitLength() / 3 + 1), y;
      while ((y = x.shiftLeft(1).add(n.divide(x.multiply(x))).divide(BigInteger.valueOf(3))).compareTo(x) < 0)
        x = y;
      K[i] = x.longValue();
      if (i < 8)
        IV[i] = p.shiftLeft(128).sqrt().longValue();
    }
  }

  protected long[] state = new long[8];
  protected int digestBits = 512;
  private byte[] buffer = new byte[128];
  private int bufferLength = 0;
  private long byteCount = 0;

  public LongDigestBase() {
    super("SHA-512");
    try {
      initState();
    } catch (CryptoException2 e) {
    }
  }

  public void initState() throws CryptoException2 {
    System.arraycopy(IV, 0, state, 0, 8);
    bufferLength = 0;
    byteCount = 0;
  }

  /** Copies the running state, so the copy goes on from the same point. */
  protected void copyStateTo(LongDigestBase other) {
    other.state = state.clone();
    other.buffer = buffer.clone();
    other.bufferLength = bufferLength;
    other.byteCount = byteCount;
    other.digestBits = digestBits;
  }

  @Override
  protected void engineUpdate(byte input) {
    buffer[bufferLength++] = input;
    byteCount++;
    if (bufferLength == 128) {
      compress();
      bufferLength = 0;
    }
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int length) {
    for (int i = 0; i < length; i++)
      engineUpdate(input[offset + i]);
  }

  @Override
  protected byte[] engineDigest() {
    // 0x80, zeros up to 112 bytes of the block, then the message length in bits as 128 bits.
    long bits = byteCount * 8;
    engineUpdate((byte) 0x80);
    while (bufferLength != 112)
      engineUpdate((byte) 0);
    for (int i = 0; i < 16; i++)
      engineUpdate(i < 8 ? 0 : (byte) (bits >>> (8 * (15 - i))));
    byte[] out = new byte[digestBits / 8];
    for (int i = 0; i < out.length; i++)
      out[i] = (byte) (state[i / 8] >>> (56 - 8 * (i % 8)));
    engineReset();
    return out;
  }

  @Override
  protected void engineReset() {
    try {
      initState();
    } catch (CryptoException2 e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  private void compress() {
    long[] w = new long[80];
    for (int t = 0; t < 16; t++)
      for (int j = 0; j < 8; j++)
        w[t] = (w[t] << 8) | (buffer[t * 8 + j] & 0xff);
    for (int t = 16; t < 80; t++)
      w[t] = (Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6)) + w[t - 7]
          + (Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7)) + w[t - 16];
    long a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], f = state[5], g = state[6], h = state[7];
    for (int t = 0; t < 80; t++) {
      long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41)) + ((e & f) ^ (~e & g)) + K[t] + w[t];
      long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39)) + ((a & b) ^ (a & c) ^ (b & c));
      h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    state[0] += a; state[1] += b; state[2] += c; state[3] += d;
    state[4] += e; state[5] += f; state[6] += g; state[7] += h;
  }
}
