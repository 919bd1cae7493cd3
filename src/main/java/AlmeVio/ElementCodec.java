package AlmeVio;

/**
 * One DER element of any tag, written to an Asn1Reader.
 */
class ElementCodec extends DerSequence {
  public void encode(Asn1Reader buffer) {
    encode((DerOutputStream) buffer);
  }
}
