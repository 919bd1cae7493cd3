package AlmeVio;

/**
 * One DER element of any tag kept as its content bytes; oid holds the dotted text of an OBJECT
 * IDENTIFIER.
 */
class DerSequence extends DerObject {
  byte[] content = null;
  String oid = null;

  DerSequence() {
  }

  /** A SEQUENCE with the given content. */
  DerSequence(byte[] content) {
    tag = 0x30;
    this.content = content;
    present = true;
    complete = true;
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    content = java.util.Arrays.copyOfRange(buf, pos, end);
    if (tag == 6)
      oid = new Asn1Reader(DerOutputStream.element(6, content)).readString();
    return finish(buf, end);
  }

  @Override
  public void encode(DerOutputStream os) {
    os.write(DerOutputStream.element(tag, content));
  }
}
