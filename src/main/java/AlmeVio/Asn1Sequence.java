package AlmeVio;

/**
 * A DerObject whose parts are written to an Asn1Reader.
 */
abstract class Asn1Sequence extends DerObject {
  protected int peekTag(byte[] buf, int pos) {
    return buf[pos] & 0xff;
  }

  protected int finishDecode(byte[] buf, int pos) {
    return finish(buf, pos);
  }

  public abstract void encode(Asn1Reader buffer) throws CodedException;

  @Override
  public void encode(DerOutputStream os) {
    Asn1Reader buffer = new Asn1Reader();
    encode(buffer);
    os.write(buffer.toByteArray());
  }
}
