package AlmeVio;

import java.math.BigInteger;

/**
 * A DSA public key as X.509 carries it: INTEGER y (p, q and g are in the algorithm parameters).
 */
class DsaPublicKey extends DerObject {
  BigInteger y;

  DsaPublicKey() {
    tag = 2;
  }

  @Override
  protected int decodeContent(byte[] buf, int pos) {
    y = new BigInteger(java.util.Arrays.copyOfRange(buf, pos, end));
    return finish(buf, end);
  }

  @Override
  public void encode(DerOutputStream os) {
    os.write(DerOutputStream.element(tag, y.toByteArray()));
  }
}
