/*
 * Lists the terms start, start + step, start + 2·step, and so on up to limit, skipping any term
 * that a small prime divides, and sieves at most 32768 terms at a time. The constructor builds the
 * prime table once and sieves the first window. Each next() call returns the next unmarked term.
 * When a window runs out, next() moves start past it and sieves again. The fields start, i and
 * m_Sieve change as windows advance, so one instance makes one pass.
 */
package AlmeVio;

import java.math.BigInteger;

public class LinearSieve {
  private BigInteger start;
  private BigInteger limit;
  private BigInteger step;

  // Sieving index.
  private int i;

  private int[] m_SmallPrimes = new int[3511];

  // Sieve.
  private boolean m_Sieve[];

  public LinearSieve(BigInteger s, BigInteger l, BigInteger st) throws CryptoException {
    start = s;
    limit = l;
    step = st;

    i = 0;

    buildSmallPrimes();
    initSieve();
  }

  /**
   * Fills m_SmallPrimes with 1 followed by the odd primes up to 32719, using trial division by the
   * earlier entries at index 1 up to nPrimes − 1.
   */
  void buildSmallPrimes() {
    final int nLastSmallPrime = 32719;
    int nPrimes = 1;
    int nPrimesSofar = 0;
    m_SmallPrimes[nPrimesSofar++] = 1;
    int next = 3;
    for (; next <= nLastSmallPrime; next += 2) {
      int i = 1;
      for (; i < nPrimes && next % m_SmallPrimes[i] != 0; ++i) {
      }
      if (i == nPrimes) {
        m_SmallPrimes[nPrimesSofar] = next;
        // nPrimes takes the count from before the increment and is capped at 54, so the newest
        // prime is not yet used as a divisor: 5 is accepted with no test, 7 after testing 3, and 9
        // is rejected by 3.
        nPrimes = 54 < nPrimesSofar ? 54 : nPrimesSofar;
        ++nPrimesSofar;
      }
    }
  }

  public BigInteger next() throws CryptoException {
    int j = i;
    for (; j < m_Sieve.length; ++j) {
      if (!m_Sieve[j]) {
        break;
      }
    }
    // Reaches the sieve length when no unmarked entry is left.
    i = j;

    if (i == m_Sieve.length) {
      // Incement start;
      start = start.add(step.multiply(BigInteger.valueOf(m_Sieve.length)));
      if (start.compareTo(limit) > 0) {
        // A null return means the next window would begin beyond limit.
        return null;
      }
      i = 0;
      initSieve();
      return next();
    }
    ++i;
    return start.add(step.multiply(BigInteger.valueOf(i - 1)));
  }

  void initSieve() throws CryptoException {
    final int nSieveLimit = 0x8000;

    {
      if (step.equals(BigInteger.ZERO)) {
        throw new CryptoException("m_Step should not be ZERO.");
      }

      // total counts the terms left from start to limit: start 101, limit 201 and step 2 give 100
      // / 2 + 1 = 51 entries, and any longer range is cut to 0x8000.
      int total = limit.subtract(start).divide(step).add(BigInteger.ONE).intValue();
      int siezeof = nSieveLimit;
      if (total < nSieveLimit) {
        siezeof = total;
      }
      m_Sieve = new boolean[siezeof];
    }

    {
      for (int i = 0; i < m_SmallPrimes.length; ++i) {
        //
        // ax = 1 mod p
        //
        BigInteger x = step.modInverse(BigInteger.valueOf(m_SmallPrimes[i]));

        // 直線篩を掛ける。
        markMultiples(m_Sieve, m_SmallPrimes[i], start, step, x.intValue());
      }
    }
  }

  void markMultiples(boolean[] sieve, int p, BigInteger start, BigInteger step, int x) {
    if (x > 0) {
      // index is the first k at which start + k·step is divisible by p, because k ≡ −start·x (mod
      // p). For start 101, step 2 and p 3: x is 2, tmp is 1, index is 2, and 105 = 3·35. When p
      // divides start, tmp is p and index is 0.
      int tmp = p - start.mod(BigInteger.valueOf(p)).intValue();
      int index = (x * tmp) % p;

      //
      // When the first multiple found is p itself, it is prime and must not be marked.
      //
      if ((31 + start.bitLength()) / 32 <= 1) {
        BigInteger ptmp = start.add(step.multiply(BigInteger.valueOf(index)));
        if (ptmp.intValue() == p) {
          index += p; // skip p itself
        }
      }
      for (int i = index; i < m_Sieve.length; i += p) {
        sieve[i] = true;
      }
    }
  }
}
