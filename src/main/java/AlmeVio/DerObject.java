package AlmeVio;

/**
 * A DER element decoded from a byte array: decode checks the tag at the position (tag -1 takes
 * any), reads the length and hands the content to decodeContent, which ends with finish. A tag
 * that does not match leaves present false; an element not all there yet leaves complete false.
 * Both return the position unchanged, so decoding can go on when more bytes have come.
 */
abstract class DerObject {
  protected int tag = -1;
  boolean present = false;
  boolean complete = false;
  protected int end = 0;

  protected int decode(byte[] buf, int pos) {
    present = pos < buf.length && (tag < 0 || (buf[pos] & 0xff) == tag);
    complete = false;
    int length = present ? Asn1Reader.contentLength(buf, pos) : -1;
    int start = pos + Asn1Reader.headerLength(buf, pos);
    if (length < 0 || start + length > buf.length)
      return pos;
    tag = buf[pos] & 0xff;
    end = start + length;
    return decodeContent(buf, start);
  }

  protected int decodeContent(byte[] buf, int pos) {
    return finish(buf, end);
  }

  /** Marks the element complete and gives the position after it. */
  protected int finish(byte[] buf, int pos) {
    complete = true;
    return end;
  }

  public abstract void encode(DerOutputStream os);
}
