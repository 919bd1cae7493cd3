package AlmeVio;

/**
 * HMAC-SHA1 under the name the TLS 1.0 PRF uses.
 */
public class HmacSha1 extends Hmac {
  public HmacSha1(byte[] key) throws CryptoException {
    super(key);
  }
}
