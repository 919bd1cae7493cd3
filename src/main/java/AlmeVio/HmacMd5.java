package AlmeVio;

/**
 * HMAC-MD5.
 */
public class HmacMd5 extends Digest {
  public HmacMd5(byte[] key) throws CryptoException {
    super("MD5", key);
  }
}
