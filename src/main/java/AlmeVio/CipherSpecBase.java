package AlmeVio;

/**
 * A symmetric cipher's description: legal and chosen key and block sizes in bits, mode and padding
 * codes and the keys; subclasses make the encryptors and decryptors.
 */
public abstract class CipherSpecBase {
  protected SizeRange[] keySizes;
  protected SizeRange[] blockSizes;
  protected int blockSize;
  protected int keySize;
  protected int decryptKeySize;
  protected int mode;
  protected int padding;
  protected byte[] key;
  protected byte[] decryptKey;

  public void setKey(byte[] key) throws CryptoException2 {
    keySize = SizeRange.check(keySizes, key);
    this.key = key.clone();
  }

  public void setDecryptKey(byte[] key) throws CryptoException2 {
    decryptKeySize = SizeRange.check(keySizes, key);
    decryptKey = key.clone();
  }

  public abstract CipherOperation newEncryptor(byte[] key, byte[] iv) throws CryptoException2;

  public abstract CipherOperation newDecryptor(byte[] key, byte[] iv) throws CryptoException2;

  public abstract void initEncryptKey() throws CryptoException2;

  public abstract void initDecryptKey() throws CryptoException2;
}
