package AlmeVio;

import java.security.AlgorithmParameters;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The NIST curves by index (0 nistp256, 1 nistp384, 2 nistp521), their numbers taken from the
 * JDK's named curves.
 */
class EcCurves {
  private static final String[] NAMES = {"nistp256", "nistp384", "nistp521"};
  private static final String[] JDK_NAMES = {"secp256r1", "secp384r1", "secp521r1"};
  private static final int[] BYTES = {32, 48, 66};

  static int curveIndex(String name) {
    for (int i = 0; i < NAMES.length; i++)
      if (NAMES[i].equalsIgnoreCase(name))
        return i;
    return -1;
  }

  /** The byte length of a coordinate on the curve, -1 for an unknown index. */
  static int byteLength(int index) {
    return index >= 0 && index < BYTES.length ? BYTES[index] : -1;
  }

  static NamedCurve getCurve(int index) {
    if (index < 0 || index >= NAMES.length)
      return null;
    try {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec(JDK_NAMES[index]));
      ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
      int n = BYTES[index];
      return new NamedCurve(padLeft(((ECFieldFp) spec.getCurve().getField()).getP().toByteArray(), n),
          padLeft(spec.getCurve().getA().toByteArray(), n), padLeft(spec.getCurve().getB().toByteArray(), n),
          padLeft(spec.getGenerator().getAffineX().toByteArray(), n), padLeft(spec.getGenerator().getAffineY().toByteArray(), n),
          padLeft(spec.getOrder().toByteArray(), n), spec.getCurve().getSeed(), NAMES[index]);
    } catch (Exception e) {
      return null;
    }
  }

  /** The index of the curve with the same numbers, -1 for none. */
  static int indexOf(NamedCurve curve) {
    for (int i = 0; i < NAMES.length; i++)
      if (getCurve(i).sameAs(curve))
        return i;
    return -1;
  }

  /** The value as exactly length bytes: zeros added in front, or leading zeros dropped. */
  static byte[] padLeft(byte[] value, int length) {
    byte[] out = new byte[length];
    int n = Math.min(length, value.length);
    System.arraycopy(value, value.length - n, out, length - n, n);
    return out;
  }
}
