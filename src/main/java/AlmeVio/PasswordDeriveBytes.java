package AlmeVio;

/**
 * Produces key bytes by hashing the seed together with a 4-byte
 *  big-endian block counter.
 *
 */
public class PasswordDeriveBytes extends KeyDeriver {
  private String algorithm="SHA1";
  /**
   * Sets the hash algorithm used to derive the key.
   * @param value the hash algorithm to use
   * @see CryptoFactory#createDigest(String)
   **/
  public void setAlgorithm(String value) throws Exception {
    if(value==null)
      throw new NullArgumentException("value");
    this.algorithm = value;
  }

  /**
   * Generates the requested number of bytes of key material.
   * @param cbReturn The number of bytes to return.
   * @return a byte array containing the generated key material
   **/
  public byte[] deriveBytes(byte[] input, int cbReturn) throws CryptoException {
    if(input == null)
      throw new NullArgumentException("rgbSeed");
    if(cbReturn < 0)
      throw new IndexOutOfBoundsException(
          "Argument cannot be neagtive (cbReturn).");
    byte[] toReturn = new byte[cbReturn];
    IncrementalDigest md = CryptoFactory.createDigest(algorithm);
    byte[] idx = new byte[4];

    int len = CryptoFactory.hashSizeBits(md) / 8;
    int valueBlocks = 0;
    for(int i=0; i<cbReturn; i+=len) {
      idx[0] = (byte)(valueBlocks>>24);
      idx[1] = (byte)(valueBlocks>>16);
      idx[2] = (byte)(valueBlocks>>8);
      idx[3] = (byte)(valueBlocks&0xFF);

      byte[] tmp = new byte[input.length];
      md.transformBlock(input, 0, input.length, tmp, 0);
      md.transformFinalBlock(idx, 0, 4);
      tmp = CryptoFactory.digestValue(md);
      if(len <= (cbReturn - i)) { 
        System.arraycopy(tmp, 0, toReturn, i, len);  
      } else {
        System.arraycopy(tmp, 0, toReturn, i, (cbReturn - i));  
      }
      md.reset();
      valueBlocks++;
    }
    return toReturn;
  }
}
