package AlmeVio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads DER elements one after another from a byte array; made without one it is a
 * DerOutputStream to write them. readHeader enters the element at the position, readBytes reads
 * the next element and gives its content, readTag its tag. A truncated or malformed element
 * throws DecodeException.
 */
class Asn1Reader extends DerOutputStream {
  private final byte[] data;
  private int position = 0;
  private int limit;
  private int tag = -1;

  public Asn1Reader() {
    this(new byte[0]);
  }

  public Asn1Reader(byte[] data) {
    this.data = data;
    limit = data.length;
  }

  /** The length of the tag and length bytes of the element at pos. */
  static int headerLength(byte[] buf, int pos) {
    return pos + 1 < buf.length && (buf[pos + 1] & 0x80) != 0 ? 2 + (buf[pos + 1] & 0x7f) : 2;
  }

  /** The content length of the element at pos, or -1 while its header is not all there. */
  static int contentLength(byte[] buf, int pos) {
    int header = headerLength(buf, pos);
    if (pos + header > buf.length || header > 6)
      return -1;
    if (header == 2)
      return buf[pos + 1] & 0x7f;
    int n = 0;
    for (int i = pos + 2; i < pos + header; i++)
      n = (n << 8) | (buf[i] & 0xff);
    return n;
  }

  /** Moves past the header of the element at the position; reading then stays inside it. */
  private int[] next() {
    int n = position < limit ? contentLength(data, position) : -1;
    int start = position + headerLength(data, position);
    if (n < 0 || start + n > limit)
      throw new DecodeException(221, "Invalid DER data: element truncated.");
    tag = data[position] & 0xff;
    return new int[] {start, n};
  }

  public void readHeader() {
    int[] element = next();
    position = element[0];
    limit = element[0] + element[1];
  }

  public void readSequenceStart() {
    readHeader();
  }

  public byte[] readBytes() {
    int[] element = next();
    position = element[0] + element[1];
    return Arrays.copyOfRange(data, element[0], position);
  }

  public byte[] readContents() {
    return readBytes();
  }

  /** The first content byte of the next element (as a version number). */
  public byte readByte() {
    byte[] content = readBytes();
    if (content.length == 0)
      throw new DecodeException(221, "Invalid DER data: empty element.");
    return content[0];
  }

  /** The next element as text: an OBJECT IDENTIFIER in dotted form, anything else as UTF-8. */
  public String readString() {
    byte[] content = readBytes();
    if (tag != 6)
      return new String(content, StandardCharsets.UTF_8);
    StringBuilder oid = new StringBuilder();
    long value = 0;
    for (int i = 0; i < content.length; i++) {
      value = (value << 7) | (content[i] & 0x7f);
      if ((content[i] & 0x80) == 0) {
        oid.append(oid.length() == 0 ? (value < 80 ? value / 40 + "." + value % 40 : "2." + (value - 80)) : "." + value);
        value = 0;
      }
    }
    return oid.toString();
  }

  public void skip() {
    readBytes();
  }

  public void skipVersion() {
    readBytes();
  }

  public void skipInteger() {
    readBytes();
  }

  /** The tag of the element read last. */
  public int readTag() {
    return tag;
  }

  public int lastTag() {
    return tag;
  }

  public int peekTag() {
    if (position >= limit)
      throw new DecodeException(221, "Invalid DER data: no more elements.");
    return data[position] & 0xff;
  }

  public boolean hasNext() {
    return position < limit;
  }
}
