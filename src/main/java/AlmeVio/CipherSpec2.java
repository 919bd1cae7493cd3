/*
 * Sets up a cipher that accepts only a 256-bit key and a 512-bit block, with feedback size 512 and
 * padding mode 1. It passes a settable seed to each encryptor and decryptor it creates, and
 * generates keys of 32 random bytes and IVs of 64.
 */
package AlmeVio;

public class CipherSpec2 extends CipherBase {
  private long seed = 0;

  public CipherSpec2() {
    legalKeySizes = new BlockSpec[]{new BlockSpec(256, 256, 0)};
    legalBlockSizes = new BlockSpec[]{new BlockSpec(512, 512, 0)};
    blockSize = 512;
    feedbackSize = 512;
    keySize = 256;
    paddingMode = 1;
  }

  public void setSeed(long seed) {
    this.seed = seed;
  }

  @Override
  public void setIv(byte[] iv) {
    // The IV is copied, so later changes to the caller's array don't reach this cipher.
    this.iv = iv.clone();
  }

  @Override
  public void generateKey() throws CryptoException {
    setKey(CryptoFactory.randomBytes(keySize / 8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(CryptoFactory.randomBytes(blockSize / 8));
  }

  @Override
  public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    // The seed is passed by value when the transform is created, so calling setSeed later does not
    // change a transform that already exists.
    return new EncryptingTransform(key, iv, cipherMode, paddingMode, seed);
  }

  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new DecryptingTransform(key, iv, cipherMode, paddingMode, seed);
  }
}
