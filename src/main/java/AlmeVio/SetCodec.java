package AlmeVio;

import java.util.Vector;

/**
 * A DER SET OF: decode reads the elements createElement makes until the set's content ends. The
 * subclass sets length (from ByteUtil.readLength) before decode; -1 means not all there yet.
 */
abstract class SetCodec {
  protected int tag;
  protected int length = -1;
  /** 1: the set's content must be all there for length to be known. */
  protected int lengthMode = 1;
  protected Vector<CodecElement> elements = new Vector<CodecElement>();

  protected int decode(byte[] buf, int pos) {
    if (length < 0)
      return pos;
    if ((buf[pos] & 0xff) != tag)
      throw new DecodeException(222, "Type validation error in SET OF.");
    int n = pos + Asn1Reader.headerLength(buf, pos), end = n + length;
    elements.clear();
    while (n < end) {
      CodecElement element = createElement();
      n = element.decode(buf, n);
      if (!element.complete)
        throw new DecodeException(222, "Invalid element in SET OF.");
      elements.add(element);
    }
    return end;
  }

  protected abstract CodecElement createElement();

  public abstract void encode(OutputBuffer b) throws DecodeException;
}
