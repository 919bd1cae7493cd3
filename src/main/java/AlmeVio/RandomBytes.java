package AlmeVio;

/**
 * Random key bytes, as CryptoFactory makes them.
 */
class RandomBytes {
  static byte[] generate(int count) {
    return CryptoFactory.randomBytes(count);
  }
}
