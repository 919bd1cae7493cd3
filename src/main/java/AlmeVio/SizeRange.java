package AlmeVio;

/**
 * Legal sizes in bits: min to max in steps of skip (skip 0: min only).
 */
public class SizeRange {
  final int min;
  final int max;
  final int skip;

  public SizeRange(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  /** The key's size in bits when one of the ranges allows it. */
  static int check(SizeRange[] ranges, byte[] key) throws CryptoException {
    int bits = key.length * 8;
    for (SizeRange r : ranges)
      if (bits >= r.min && bits <= r.max && (r.skip == 0 ? bits == r.min : (bits - r.min) % r.skip == 0))
        return bits;
    throw new CryptoException("Specified key is not a valid size for this algorithm.");
  }
}
