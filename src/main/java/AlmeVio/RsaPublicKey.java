package AlmeVio;

import java.math.BigInteger;

/**
 * PKCS #1 RSAPublicKey: SEQUENCE { INTEGER modulus, INTEGER publicExponent }.
 */
class RsaPublicKey extends DerObject {
  BigInteger modulus;
  BigInteger exponent;

  RsaPublicKey() {
    tag = 0x30;
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    DerSequence m = new DerSequence(), e = new DerSequence();
    e.decode(buf, m.decode(buf, pos));
    if (!m.complete || !e.complete)
      throw new DecodeException(225, "Unrecognized public key format.");
    modulus = new BigInteger(m.content);
    exponent = new BigInteger(e.content);
    return finish(buf, end);
  }

  @Override
  public void encode(DerOutputStream os) {
    DerOutputStream inner = new DerOutputStream();
    inner.write(DerOutputStream.element(2, modulus.toByteArray()));
    inner.write(DerOutputStream.element(2, exponent.toByteArray()));
    inner.wrap(tag);
    os.write(inner.toByteArray());
  }
}
