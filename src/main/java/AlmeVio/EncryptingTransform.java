package AlmeVio;

/**
 * CipherSpec2's encryptor: the ChaCha20 keystream from block counter seed.
 */
class EncryptingTransform extends SalsaStreamCipher implements CipherTransform {
  EncryptingTransform(byte[] key, byte[] iv, int mode, int padding, long seed) {
    super(key, iv, mode, padding, seed);
  }
}
