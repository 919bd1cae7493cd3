package AlmeVio;

/**
 * AES (256 bits with a 32-byte key) in CBC with PKCS#7 padding; encrypt puts a random IV in front
 * of the cipher text, decrypt takes it from there.
 */
class AesEncryptor {
  public byte[] encrypt(byte[] key, byte[] data) throws Exception {
    byte[] iv = CryptoFactory.randomBytes(16);
    byte[] body = run(key, iv, data, true);
    byte[] out = new byte[16 + body.length];
    System.arraycopy(iv, 0, out, 0, 16);
    System.arraycopy(body, 0, out, 16, body.length);
    return out;
  }

  public byte[] decrypt(byte[] key, byte[] data) throws Exception {
    return run(key, java.util.Arrays.copyOf(data, 16), java.util.Arrays.copyOfRange(data, 16, data.length), false);
  }

  static byte[] run(byte[] key, byte[] iv, byte[] data, boolean encrypting) throws Exception {
    SymmetricCipher cipher = new SymmetricCipher();
    cipher.setKey(key);
    cipher.setIv(iv);
    cipher.setEncrypting(encrypting);
    cipher.update(data);
    cipher.finish();
    return cipher.getOutput();
  }
}
