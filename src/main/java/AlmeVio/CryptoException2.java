package AlmeVio;

/**
 * A failure inside a cipher, digest or key derivation.
 */
public class CryptoException2 extends Exception {
  public CryptoException2(String message) {
    super(message);
  }
}
