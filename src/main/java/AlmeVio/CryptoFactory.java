package AlmeVio;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Digests, HMACs and random bytes by name, from the JDK.
 */
public class CryptoFactory {
  private static final SecureRandom random = new SecureRandom();

  /** A digest named as in "SHA1", "SHA256" or "MD5". */
  public static IncrementalDigest createDigest(String name) throws CryptoException {
    try {
      return new IncrementalDigest(MessageDigest.getInstance(name.toUpperCase().replaceFirst("^SHA-?(\\d{3})$", "SHA-$1")));
    } catch (GeneralSecurityException e) {
      throw new CryptoException(e.getMessage());
    }
  }

  /** An HMAC named as in "hmacsha256"; its key is set with setKey. */
  public static Digest createHmac(String name) throws CryptoException {
    return new Digest(name.substring(4), null);
  }

  public static void setKey(Digest digest, byte[] key) throws CryptoException {
    digest.setKey(key);
  }

  public static byte[] getHash(IncrementalDigest digest) {
    return digest.getHash();
  }

  public static byte[] digestValue(IncrementalDigest digest) {
    return digest.getHash();
  }

  public static int hashSizeBits(IncrementalDigest digest) {
    return digest.getHashBits();
  }

  public static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }
}
