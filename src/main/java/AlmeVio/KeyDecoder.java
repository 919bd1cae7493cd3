package AlmeVio;

/**
 * Key blobs in SSH wire form.
 */
class KeyDecoder {
  /** The bytes of an SSH string (4-byte big-endian length, then the bytes); other input as given. */
  static byte[] decode(byte[] data) {
    if (data.length >= 4) {
      long n = ((data[0] & 0xffL) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
      if (n == data.length - 4)
        return java.util.Arrays.copyOfRange(data, 4, data.length);
    }
    return data;
  }
}
