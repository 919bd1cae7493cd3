package AlmeVio;

/**
 * Twofish: initKey expands a key of up to 32 bytes into 40 round keys and four 256-word tables
 * (the key-dependent S-boxes joined with the MDS matrix); a 16-byte block is transformed in place.
 */
final class BlockCipherCore {
  private static final int[][] Q = {q("817D6F320B59ECA4", "ECB81235F4A6709D", "BA5E6D90C8F32471", "D7F4126E9B3085CA"),
      q("28BDF76E31940AC5", "1E2B4C376DA5F908", "4C75169A0ED82B3F", "B951C3DE647F208A")};
  private static final int[][] MDS = {{0x01, 0xEF, 0x5B, 0x5B}, {0x5B, 0xEF, 0xEF, 0x01}, {0xEF, 0x5B, 0x01, 0xEF}, {0xEF, 0x01, 0xEF, 0x5B}};
  private static final int[][] RS = {{0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E}, {0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5},
      {0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19}, {0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03}};
  /** Which of q0/q1 each byte goes through at each stage of h, for keys of four words down. */
  private static final int[][] STAGES = {{1, 0, 0, 1}, {1, 1, 0, 0}, {0, 1, 0, 1}, {0, 0, 1, 1}, {1, 0, 1, 0}};

  /** The permutation q built from its four 4-bit tables. */
  private static int[] q(String... t) {
    int[] q = new int[256];
    for (int x = 0; x < 256; x++) {
      int a = x >> 4, b = x & 15;
      for (int r = 0; r < 4; r += 2) {
        int a1 = a ^ b, b1 = (a ^ ((b >> 1) | (b << 3)) ^ (8 * a)) & 15;
        a = Character.digit(t[r].charAt(a1), 16);
        b = Character.digit(t[r + 1].charAt(b1), 16);
      }
      q[x] = 16 * b + a;
    }
    return q;
  }

  private static int mul(int a, int b, int poly) {
    int r = 0;
    for (; b != 0; b >>= 1, a = (a & 0x80) != 0 ? (a << 1) ^ poly : a << 1)
      if ((b & 1) != 0)
        r ^= a;
    return r & 0xff;
  }

  private static int mds(int column, int y) {
    int r = 0;
    for (int i = 0; i < 4; i++)
      r |= mul(MDS[i][column], y, 0x169) << (8 * i);
    return r;
  }

  private static int sbox(int j, int x, int[] l) {
    for (int stage = 4 - l.length; stage < 4; stage++)
      x = Q[STAGES[stage][j]][x] ^ ((l[3 - stage] >>> (8 * j)) & 0xff);
    return Q[STAGES[4][j]][x];
  }

  private static int h(int x, int[] l) {
    int r = 0;
    for (int j = 0; j < 4; j++)
      r ^= mds(j, sbox(j, (x >>> (8 * j)) & 0xff, l));
    return r;
  }

  private static int word(byte[] b, int off) {
    return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
  }

  private static void put(int w, byte[] b, int off) {
    for (int i = 0; i < 4; i++)
      b[off + i] = (byte) (w >>> (8 * i));
  }

  static void initKey(byte[] key, int[] roundKeys, int[] tables) {
    int k = key.length <= 16 ? 2 : key.length <= 24 ? 3 : 4;
    byte[] m = java.util.Arrays.copyOf(key, 8 * k);
    int[] even = new int[k], odd = new int[k], s = new int[k];
    for (int i = 0; i < k; i++) {
      even[i] = word(m, 8 * i);
      odd[i] = word(m, 8 * i + 4);
      for (int row = 0; row < 4; row++)
        for (int c = 0; c < 8; c++)
          s[k - 1 - i] ^= mul(RS[row][c], m[8 * i + c] & 0xff, 0x14D) << (8 * row);
    }
    for (int i = 0; i < 20; i++) {
      int a = h(2 * i * 0x01010101, even), b = Integer.rotateLeft(h((2 * i + 1) * 0x01010101, odd), 8);
      roundKeys[2 * i] = a + b;
      roundKeys[2 * i + 1] = Integer.rotateLeft(a + 2 * b, 9);
    }
    for (int j = 0; j < 4; j++)
      for (int x = 0; x < 256; x++)
        tables[256 * j + x] = mds(j, sbox(j, x, s));
  }

  private static int g(int x, int[] t) {
    return t[x & 0xff] ^ t[256 + ((x >>> 8) & 0xff)] ^ t[512 + ((x >>> 16) & 0xff)] ^ t[768 + (x >>> 24)];
  }

  static void encryptBlock(byte[] block, int[] k, int[] t) {
    int r0 = word(block, 0) ^ k[0], r1 = word(block, 4) ^ k[1], r2 = word(block, 8) ^ k[2], r3 = word(block, 12) ^ k[3];
    for (int i = 8; i < 40; i += 4) {
      int t0 = g(r0, t), t1 = g(Integer.rotateLeft(r1, 8), t);
      r2 = Integer.rotateRight(r2 ^ (t0 + t1 + k[i]), 1);
      r3 = Integer.rotateLeft(r3, 1) ^ (t0 + 2 * t1 + k[i + 1]);
      t0 = g(r2, t);
      t1 = g(Integer.rotateLeft(r3, 8), t);
      r0 = Integer.rotateRight(r0 ^ (t0 + t1 + k[i + 2]), 1);
      r1 = Integer.rotateLeft(r1, 1) ^ (t0 + 2 * t1 + k[i + 3]);
    }
    put(r2 ^ k[4], block, 0);
    put(r3 ^ k[5], block, 4);
    put(r0 ^ k[6], block, 8);
    put(r1 ^ k[7], block, 12);
  }

  static void decryptBlock(byte[] block, int[] k, int[] t) {
    int r2 = word(block, 0) ^ k[4], r3 = word(block, 4) ^ k[5], r0 = word(block, 8) ^ k[6], r1 = word(block, 12) ^ k[7];
    for (int i = 36; i >= 8; i -= 4) {
      int t0 = g(r2, t), t1 = g(Integer.rotateLeft(r3, 8), t);
      r1 = Integer.rotateRight(r1 ^ (t0 + 2 * t1 + k[i + 3]), 1);
      r0 = Integer.rotateLeft(r0, 1) ^ (t0 + t1 + k[i + 2]);
      t0 = g(r0, t);
      t1 = g(Integer.rotateLeft(r1, 8), t);
      r3 = Integer.rotateRight(r3 ^ (t0 + 2 * t1 + k[i + 1]), 1);
      r2 = Integer.rotateLeft(r2, 1) ^ (t0 + t1 + k[i]);
    }
    put(r0 ^ k[0], block, 0);
    put(r1 ^ k[1], block, 4);
    put(r2 ^ k[2], block, 8);
    put(r3 ^ k[3], block, 12);
  }
}
