package AlmeVio;

/**
 * An explicitly tagged element: the tag wraps one whole element, content.
 */
class HeaderBlock extends DerObject {
  DerObject content;

  HeaderBlock(int tag) {
    this.tag = tag;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    content.decode(buf, pos);
    return finish(buf, end);
  }

  public void encode(Asn1Reader buffer) {
    encode((DerOutputStream) buffer);
  }

  @Override
  public void encode(DerOutputStream os) {
    DerOutputStream inner = new DerOutputStream();
    content.encode(inner);
    inner.wrap(tag);
    os.write(inner.toByteArray());
  }
}
