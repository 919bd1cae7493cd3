package AlmeVio;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Key material: its type and the JDK keys made from it.
 */
abstract class KeyData {
  protected int keyType;
  protected PublicKey publicKey;
  protected PrivateKey privateKey;

  /** The JDK's KeyFactory for the algorithm, from the named provider when one is given. */
  protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
    return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
  }
}
