/*
 * Encodes and decodes a set of attribute values. encode writes each element into a scratch buffer
 * and throws DecodeException for any element that is not an AttributeValue, then wraps those bytes
 * under the set tag. decode reads the length first and leaves the rest to the parent, which builds
 * elements through createElement.
 */
package AlmeVio;

/**
 * Wraps around {@link SetCodec} to hold a
 * SetOfAttributeValues object.
 */
class AttributeSetCodec extends SetCodec {
  /** Creates an instance of the codec. */
  public AttributeSetCodec() { super(); tag = 49; }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(OutputBuffer b) throws DecodeException {
    OutputBuffer b2 = new OutputBuffer();
    for (int i=0; i<elements.size(); i++) {
      if (!(elements.get(i) instanceof AttributeValue))
        throw new DecodeException(222,
            "Type validation error in SetOfAttributeValues.");
      ((AttributeValue)elements.get(i)).encode(b2);
    }
    b2.wrap(tag);
    b.write(b2.toByteArray());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int decode(byte[] buf, int pos) {
    length = ByteUtil.readLength(buf, pos, lengthMode);
    return super.decode(buf, pos);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected CodecElement createElement() {
    return new AttributeValue();
  }
}
