package AlmeVio;

import java.security.MessageDigest;

/**
 * Hash algorithms by method.
 */
class Digests {
  static HashAlgorithm sha1() throws Exception {
    return new HashAlgorithm(MessageDigest.getInstance("SHA-1"));
  }
}
