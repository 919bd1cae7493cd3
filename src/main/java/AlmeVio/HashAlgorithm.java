package AlmeVio;

import java.security.MessageDigest;

/**
 * A DataProcessor that hashes one array at a time.
 */
class HashAlgorithm extends DataProcessor {
  HashAlgorithm(MessageDigest md) {
    super(md);
  }

  public byte[] digest(byte[] data) {
    finish(data, 0, data.length);
    return getHash();
  }
}
