package AlmeVio;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed hash (HMAC) over the JDK's Mac. The hash is named as in "SHA256", "SHA-384" or "MD5"; a
 * null key leaves the key to setKey.
 */
public class Digest {
  private final Mac mac;

  Digest(String hash, byte[] key) throws CryptoException {
    try {
      mac = Mac.getInstance("Hmac" + hash.toUpperCase().replace("-", ""));
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.getMessage());
    }
    if (key != null)
      setKey(key);
  }

  void setKey(byte[] key) throws CryptoException {
    try {
      mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new CryptoException(e.getMessage());
    }
  }

  public byte[] computeHash(byte[] data) {
    return mac.doFinal(data);
  }

  /** The size of the hash in bits. */
  public int getHashSize() {
    return mac.getMacLength() * 8;
  }
}
