package AlmeVio;

/**
 * An Asn1Sequence decoded from its content on: decode gets the position of the first part, and
 * decodeRest marks it complete once all parts are in.
 */
abstract class BaseCodec extends Asn1Sequence {
  protected int decodeRest(byte[] buf, int pos) {
    complete = true;
    return pos;
  }
}
