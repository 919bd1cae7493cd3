package AlmeVio;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER bytes; wrap (or writeTag) turns what has been written into the content of one
 * element with the given tag.
 */
class DerOutputStream extends ByteArrayOutputStream {
  @Override
  public void write(byte[] data) {
    writeBytes(data);
  }

  public void wrap(int tag) {
    byte[] content = toByteArray();
    reset();
    write(element(tag, content));
  }

  public void writeTag(int tag) {
    wrap(tag);
  }

  public byte[] toBytes() {
    return toByteArray();
  }

  /** Tag, definite length (short or long form) and content. */
  static byte[] element(int tag, byte[] content) {
    int n = content.length, size = n < 0x80 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
    byte[] out = new byte[2 + size + n];
    out[0] = (byte) tag;
    out[1] = (byte) (size == 0 ? n : 0x80 | size);
    for (int i = 0; i < size; i++)
      out[2 + i] = (byte) (n >>> (8 * (size - 1 - i)));
    System.arraycopy(content, 0, out, 2 + size, n);
    return out;
  }
}
