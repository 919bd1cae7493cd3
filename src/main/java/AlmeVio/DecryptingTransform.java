package AlmeVio;

/**
 * CipherSpec2's decryptor: the same keystream as EncryptingTransform.
 */
class DecryptingTransform extends EncryptingTransform {
  DecryptingTransform(byte[] key, byte[] iv, int mode, int padding, long seed) {
    super(key, iv, mode, padding, seed);
  }
}
