package AlmeVio;

import java.math.BigInteger;

/**
 * An elliptic curve over a prime field: prime, coefficients, generator, order (unsigned big-endian
 * bytes), seed and name.
 */
class NamedCurve {
  final byte[] prime;
  final byte[] coeffA;
  final byte[] coeffB;
  final byte[] generatorX;
  final byte[] generatorY;
  final byte[] order;
  final byte[] seed;
  final String name;

  NamedCurve(byte[] prime, byte[] coeffA, byte[] coeffB, byte[] generatorX, byte[] generatorY, byte[] order, byte[] seed, String name) {
    this.prime = prime;
    this.coeffA = coeffA;
    this.coeffB = coeffB;
    this.generatorX = generatorX;
    this.generatorY = generatorY;
    this.order = order;
    this.seed = seed;
    this.name = name;
  }

  /** Same curve: the same numbers, whatever their byte form. */
  boolean sameAs(NamedCurve other) {
    byte[][] a = {prime, coeffA, coeffB, generatorX, generatorY, order};
    byte[][] b = {other.prime, other.coeffA, other.coeffB, other.generatorX, other.generatorY, other.order};
    for (int i = 0; i < a.length; i++)
      if (!new BigInteger(1, a[i]).equals(new BigInteger(1, b[i])))
        return false;
    return true;
  }
}
