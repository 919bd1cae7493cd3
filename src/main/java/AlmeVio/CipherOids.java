package AlmeVio;

/**
 * Cipher descriptions to the names the JDK knows them by.
 */
class CipherOids {
  /** The JDK's name of a parsed description (as PBEWithHmacSHA256AndAES_256), or the name given. */
  static Object oidOf(Object cipherSpec) {
    return cipherSpec instanceof java.security.AlgorithmParameters ? cipherSpec.toString() : cipherSpec;
  }
}
