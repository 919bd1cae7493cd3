package AlmeVio;

/**
 * A symmetric cipher's description in the transform vocabulary: legal and chosen sizes in bits,
 * mode and padding codes, key and IV; subclasses make the transforms.
 */
public abstract class CipherBase {
  protected SizeRange[] legalKeySizes;
  protected SizeRange[] legalBlockSizes;
  protected int blockSize;
  protected int feedbackSize;
  protected int keySize;
  protected int cipherMode;
  protected int paddingMode;
  protected byte[] key;
  protected byte[] iv;

  public void setKey(byte[] key) throws CryptoException {
    keySize = SizeRange.check(legalKeySizes, key);
    this.key = key.clone();
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIv() throws CryptoException;

  public abstract CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException;
}
