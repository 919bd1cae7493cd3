/*
 * Derives a key of any requested length from a password and a salt by repeated HMAC, building it
 * from 20-byte blocks. The salt, password and iteration count must be set, through the constructor
 * or the setters, before deriveKey runs.
 */
package AlmeVio;

public class PbkdfGenerator {
  byte[] salt = null;
  byte[] password = null;
  int iterationCount = 0;

  public PbkdfGenerator() {
  }

  public PbkdfGenerator(byte[] salt, byte[] password, int count) {
    this.salt = salt;
    this.password = password;
    this.iterationCount = count;
  }

  public void setSalt(byte[] sa) {
    salt = sa;
  }

  public void setPassword(byte[] pass) {
    password = pass;
  }

  public void setIterationCount(int count) {
    iterationCount = count;
  }

  private byte[] padToBlockSize(byte[] data) {
    byte[] result = new byte[64];

    if (data.length <= 64) {
      System.arraycopy(data, 0, result, 0, data.length);
    } else {
      System.arraycopy(data, 0, result, 0, 64);
    }
    return result;
  }

  private byte[] hmac(byte[] data, byte[] base) throws CryptoException2 {
    Hmac hmac = new Hmac(base);
    return hmac.computeHash(data);
  }

  private byte[] computeBlock(byte[] password, byte[] seed, int blockNum) throws CryptoException2 {
    byte[] result = new byte[20];
    byte[] temp = new byte[seed.length + 4];
    byte[] u;

    System.arraycopy(seed, 0, temp, 0, seed.length);
    // Only the last of the four counter bytes is written and the other three stay zero, so block 1
    // appends 00 00 00 01 to the salt.
    temp[seed.length + 3] = (byte) blockNum;
    u = temp;
    // Each round hashes the previous round's output with an HMAC keyed by the password, and all
    // outputs are XORed together. With an iteration count of 0 or less the block stays all zeros.
    for (int i = 1; i <= iterationCount; i++) {
      u = hmac(u, password);
      for (int j = 0; j < u.length; j++) {
        result[j] ^= u[j];
      }
    }
    return result;
  }

  public byte[] deriveKey(int keysize) throws CryptoException2 {
    int hashlen = 20;
    // blocks rounds keysize up to whole 20-byte blocks, and extra is how many bytes of the last
    // block are used: keysize 32 gives 2 blocks, copying 20 bytes and then 12, while keysize 40
    // gives 2 blocks with extra 20.
    int blocks = 1 + (keysize - 1) / hashlen;
    int extra = hashlen - (hashlen * blocks - keysize);
    byte[] result = new byte[keysize];
    byte[] temp = new byte[hashlen];

    for (int i = 0; i < blocks; i++) {
      temp = computeBlock(password, salt, i + 1);
      int len = hashlen;

      if (i + 1 == blocks) {
        len = extra;
      }
      System.arraycopy(temp, 0, result, i * hashlen, len);
    }
    return result;
  }
}
