package AlmeVio;

/**
 * CipherSpec's decryptor: Twofish in CBC (mode code 4, decrypting, of AbstractBufferedCipher).
 */
class DecryptOperation extends KeyedBlockCipher implements CipherOperation {
  DecryptOperation(byte[] key, byte[] iv, int mode, int padding) {
    super(key, iv, 4, mode, padding);
  }
}
