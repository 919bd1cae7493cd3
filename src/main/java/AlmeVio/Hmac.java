package AlmeVio;

/**
 * HMAC-SHA1.
 */
public class Hmac extends Digest {
  public Hmac(byte[] key) throws CryptoException {
    super("SHA1", key);
  }
}
