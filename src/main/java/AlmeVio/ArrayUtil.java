package AlmeVio;

/**
 * Byte array helpers.
 */
class ArrayUtil {
  /** length bytes from offset on. */
  static byte[] subarray(byte[] data, int offset, int length) {
    return java.util.Arrays.copyOfRange(data, offset, offset + length);
  }

  static byte[] copyRange(byte[] data, int offset, int length) {
    return subarray(data, offset, length);
  }
}
