package AlmeVio;

/**
 * Derives key bytes from input bytes.
 */
public abstract class KeyDeriver {
  public abstract byte[] deriveBytes(byte[] input, int count) throws CryptoException;
}
