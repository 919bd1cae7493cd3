package AlmeVio;

/**
 * The same failure under the name the digest, MAC and PRF classes throw.
 */
public class CryptoException extends CryptoException2 {
  public CryptoException(String message) {
    super(message);
  }
}
