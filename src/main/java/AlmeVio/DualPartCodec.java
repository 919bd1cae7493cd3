package AlmeVio;

/**
 * A codec made of two {@link ElementCodec} parts.
 */
class DualPartCodec extends BaseCodec {
  /** The first {@link ElementCodec}. */
  ElementCodec first = new ElementCodec();
  /** The second {@link ElementCodec}. */
  ElementCodec second = new ElementCodec();

  /** Creates an instance of the codec. */
  public DualPartCodec() { super(); tag = 48; }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(Asn1Reader b) throws CodedException {
    Asn1Reader b2 = new Asn1Reader();
    first.encode(b2);
    second.encode(b2);
    b2.wrap(tag);
    b.write(b2.toByteArray());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int decode(byte[] buf, int pos) {
    // stop at the first part that is not complete
    int end;
    end = first.decode(buf, pos);
    if (!first.complete) return end;
    end = second.decode(buf, end);
    if (!second.complete) return end;
    return decodeRest(buf, end);
  }    
}
