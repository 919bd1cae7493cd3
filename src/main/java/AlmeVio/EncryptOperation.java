package AlmeVio;

/**
 * CipherSpec's encryptor: Twofish in CBC (mode code 2 of AbstractBufferedCipher).
 */
class EncryptOperation extends KeyedBlockCipher implements CipherOperation {
  EncryptOperation(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, 2, mode, padding);
  }
}
