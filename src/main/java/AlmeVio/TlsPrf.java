/*
 * Derives key material with the TLS 1.2 SHA-256 and SHA-384 PRFs, the TLS 1.0 MD5 and SHA-1 PRF,
 * and SSL 3.0 key derivation. When FipsConfig.fipsEnabled is set, the three TLS variants go to the
 * Bouncy Castle FIPS KDF through reflection, so that library is needed only at run time, and SSL
 * 3.0 is refused. Otherwise the TLS variants key an HMAC with the secret and expand the seed
 * through expandHmac, the shared P_hash loop, and SSL 3.0 chains SHA-1 and MD5 directly.
 */
package AlmeVio;

import java.lang.reflect.Method;

/**
 * TLS and SSL pseudo-random functions.
 */
public class TlsPrf {

  /**
   * Select the parameter builder in fipsPrf.
   */
  private static int MODE_TLS10 = 0;
  private static int MODE_TLS12_SHA256 = 1;
  private static int MODE_TLS12_SHA384 = 2;

  public static byte[] prfSha256(byte[] secret, byte[] seed, int length)
          throws CryptoException {

    if (FipsConfig.fipsEnabled) {
      return fipsPrf(secret, seed, length, MODE_TLS12_SHA256);
    } else {

      Digest digest;

      digest = CryptoFactory.createHmac("hmacsha256");
      CryptoFactory.setKey(digest, secret);

      return expandHmac(digest, seed, length);
    }
  }

  public static byte[] prfSha384(byte[] secret, byte[] seed, int length)
          throws CryptoException {

    if (FipsConfig.fipsEnabled) {
      return fipsPrf(secret, seed, length, MODE_TLS12_SHA384);
    } else {

      Digest digest;

      digest = CryptoFactory.createHmac("hmacsha384");
      CryptoFactory.setKey(digest, secret);

      return expandHmac(digest, seed, length);
    }
  }

  /**
   * TLS 1.0 PRF: the MD5 and SHA-1 expansions of the two secret halves,
   * combined with XOR.
   */
  public static byte[] prfMd5Sha1(byte[] secret, byte[] seed, int length)
          throws CryptoException {

    byte[] result;

    if (FipsConfig.fipsEnabled) {
      return fipsPrf(secret, seed, length, MODE_TLS10);
    } else {

      byte[] s1, s2;
      int i, n;
      int ns;

      ns = secret.length;

      // Halves are rounded up, so an odd-length secret shares its middle byte: a 5-byte secret
      // gives n = 3, with s1 bytes 0-2 and s2 bytes 2-4.
      n = (int) Math.ceil((double) ns / 2);

      s1 = new byte[n];
      s2 = new byte[n];

      System.arraycopy(secret, 0, s1, 0, n);
      System.arraycopy(secret, ns - n, s2, 0, n);

      HmacMd5 partDigest1 = new HmacMd5(s1);
      HmacSha1 partDigest2 = new HmacSha1(s2);

      byte[] a1 = TlsPrf.expandHmac(partDigest1, seed, length);
      byte[] a2 = TlsPrf.expandHmac(partDigest2, seed, length);

      result = new byte[a1.length];

      // Both expansions have the requested length, so they are combined byte for byte.
      for (i = 0; i < result.length; i++) {
        result[i] = (byte) (a1[i] ^ a2[i]);
      }

      return result;
    }
  }

  /**
   * SSL 3.0 key derivation from MD5 and SHA-1.
   */
  public static byte[] prfSsl3(byte[] secret, byte[] seed, int length)
          throws CryptoException {

    if (FipsConfig.fipsEnabled) {
      throw new DecodeException("FIPS does not support this algorithm.");
    } else {

      IncrementalDigest md5;
      IncrementalDigest sha1;

      md5 = CryptoFactory.createDigest("MD5");
      sha1 = CryptoFactory.createDigest("SHA1");

      int iteration;
      int i;
      // Holds the round prefix, so at most 100 rounds, and so 100 MD5 outputs, can be produced.
      byte[] iterChar = new byte[100];
      byte ptr;

      iteration = 1;
      // Round 1 uses "A", round 2 "BB", round 3 "CCC", and so on.
      ptr = 0x41;

      byte[] result = new byte[length];

      int resultPosition = 0;
      int lengthLeft = result.length;
      byte[] temp = null;

      while (lengthLeft > 0) {
        // Generate the iterchar
        for (i = 0; i < iteration; i++) {
          iterChar[i] = ptr;
        }

        // Each round hashes prefix, secret and seed with SHA-1, then secret and that hash with
        // MD5.
        sha1.reset();
        sha1.transformBlock(iterChar, 0, iteration, iterChar, 0);
        sha1.transformBlock(secret, 0, secret.length, secret, 0);
        sha1.transformFinalBlock(seed, 0, seed.length);
        temp = CryptoFactory.getHash(sha1);

        md5.reset();
        md5.transformBlock(secret, 0, secret.length, secret, 0);
        md5.transformFinalBlock(temp, 0, temp.length);
        temp = CryptoFactory.getHash(md5);

        // The last round is cut short: 40 bytes take three 16-byte MD5 rounds, with 8 bytes kept
        // from the third.
        System.arraycopy(temp, 0, result, resultPosition, Math.min(temp.length, lengthLeft));

        // Subtracting the full hash size can push lengthLeft below zero, which ends the loop.
        lengthLeft -= temp.length;
        resultPosition += temp.length;
        iteration++;
        ptr++;
      }

      return result;
    }
  }

  /**
   * P_hash expansion of the seed with the given keyed HMAC.
   */
  private static byte[] expandHmac(Digest fd, byte[] seed, int length)
          throws CryptoException {
    byte[] results = new byte[length];

    byte[] temp = seed;
    byte[] temp2;

    int count;
    // The hash size is in bits, so it is divided by 8 for bytes.
    int hLen = fd.getHashSize() / 8;
    int tempLen = hLen + seed.length;
    byte[] expanded = new byte[tempLen];
    int j;

    // expanded holds A(i) in its first hLen bytes and the seed after them; only the front part is
    // overwritten each round.
    System.arraycopy(seed, 0, expanded, hLen, seed.length);

    count = length;
    j = 0;

    while (count > 0) {
      // A(0) is the seed and A(i) is the HMAC of A(i-1).
      temp = (byte[]) fd.computeHash(temp).clone();

      System.arraycopy(temp, 0, expanded, 0, temp.length);

      // Each output block is the HMAC of A(i) followed by the seed; with SHA-256 and length 48,
      // two rounds give 32 and 16 bytes.
      temp2 = (byte[]) fd.computeHash(expanded).clone();

      int al = Math.min(temp2.length, count);

      System.arraycopy(temp2, 0, results, j, al);
      j += al;
      count -= al;
    }

    return results;
  }

  private static byte[] fipsPrf(byte[] secret, byte[] seed, int length,
          int mode) throws CryptoException {

    byte[] results = new byte[length];

    try {

      Class toFactoryClass = Class.forName(
              "org.bouncycastle.crypto.fips.FipsKDF$TLSOperatorFactory");
      Object toFactory = toFactoryClass.getConstructor().newInstance();

      Class fipsKdfClass = Class.forName("org.bouncycastle.crypto.fips.FipsKDF");

      Class tlsParamsClass = Class.forName(
              "org.bouncycastle.crypto.fips.FipsKDF$TLSParameters");
      Method getCalculatorMet = toFactoryClass.getDeclaredMethod(
              "createKDFCalculator", tlsParamsClass);

      Object pb = new Object();
      Method usingMet;

      // TLS 1.0 uses the FipsKDF TLS1_0 builder directly; both TLS 1.2 modes start from TLS1_2 and
      // choose a PRF.
      if (mode == MODE_TLS10) {
        pb = fipsKdfClass.getDeclaredField("TLS1_0").get(null);
        Class tlsPb = Class.forName(
                "org.bouncycastle.crypto.fips.FipsKDF$TLSParametersBuilder");
        usingMet = tlsPb.getMethod("using", byte[].class, String.class,
                byte[][].class);
      } else {

        Object tlsSHA = fipsKdfClass.getDeclaredField("TLS1_2").get(null);

        Class tlsPRFClass = Class.forName(
                "org.bouncycastle.crypto.fips.FipsKDF$TLSPRF");
        Object[] prfs = tlsPRFClass.getEnumConstants();

        Class tlsSHAClass = Class.forName(
                "org.bouncycastle.crypto.fips.FipsKDF$TLSParametersWithPRFBuilder");
        Method withPrfMet = tlsSHAClass.getMethod("withPRF", tlsPRFClass);

        usingMet = tlsSHAClass.getMethod("using", byte[].class, String.class,
                byte[][].class);

        if (mode == MODE_TLS12_SHA256) {
          // Takes the TLSPRF constants by position, so the mapping depends on that enum's
          // declaration order.
          pb = withPrfMet.invoke(tlsSHA, prfs[0]);
        } else if (mode == MODE_TLS12_SHA384) {
          pb = withPrfMet.invoke(tlsSHA, prfs[1]);
        }

      }

      // The label is passed empty and the whole seed as the single seed part, matching the
      // non-FIPS paths, which likewise take only secret and seed.
      byte[][] param = {seed};
      // Build the tls set of params
      Object tlsParams = usingMet.invoke(pb, secret, "", param);

      // Build the tls calculator
      Object kdfCalc = getCalculatorMet.invoke(toFactory, tlsParams);

      Class kdfCalcClass = Class.forName("org.bouncycastle.crypto.KDFCalculator");
      Method genByteMet = kdfCalcClass.getMethod("generateBytes",
              byte[].class);

      // The calculator fills results to the requested length.
      genByteMet.invoke(kdfCalc, results);
    } catch (Exception e) {
      // Any reflection or library failure is rethrown as a CryptoException with the same message.
      throw new CryptoException(e.getMessage());
    }

    return results;
  }

}
