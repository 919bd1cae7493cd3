package AlmeVio;

import java.math.BigInteger;

/**
 * DSA key values (p, q, g, public y, private x) and the password the key is kept under.
 */
abstract class AsymmetricKey {
  protected BigInteger p;
  protected BigInteger q;
  protected BigInteger g;
  protected BigInteger y;
  protected BigInteger x;
  protected String password;

  public void setPassword(String password) {
    this.password = password;
  }
}
