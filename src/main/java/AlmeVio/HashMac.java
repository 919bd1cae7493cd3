package AlmeVio;

/**
 * An HMAC over the named hash.
 */
public class HashMac extends Digest {
  public HashMac(String hash, byte[] key) throws CryptoException {
    super(hash, key);
  }
}
