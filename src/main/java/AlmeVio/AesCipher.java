/*
 * Encrypts and decrypts UTF-8 text with a SymmetricCipher whose 32-byte key and 16-byte IV are
 * split from 48 bytes derived from one key-material string. Each call loads the fixed key and IV
 * into the shared cipher, runs one update and finish, and moves text through Base64.
 */
package AlmeVio;

class AesCipher extends AuthBase {
  public final static String ALGORITHM_NAME = "AES256";

  private final byte[] key;
  private final byte[] iv;
  private final SymmetricCipher cipher;

  private AesCipher(byte[] key, byte[] iv) throws Exception {
    cipher = new SymmetricCipher();
    cipher.setMode(1);
    cipher.setPadding(3);
    this.key = key;
    this.iv = iv;
  }

  public static AesCipher fromKeyMaterial(String keyMaterial) throws Exception {
    // Bytes 0 to 31 become the key (256 bits, matching AES256) and bytes 32 to 47 the IV.
    byte[] data = deriveBytes(keyMaterial, 48);
    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    System.arraycopy(data, 0, key, 0, 32);
    System.arraycopy(data, 32, iv, 0, 16);
    return new AesCipher(key, iv);
  }

  @Override
  public String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  @Override
  public void reset() {
  }

  @Override
  public String encrypt(String data) throws Exception {
    byte[] buffer = PlatformUtils.toBytes(data, "utf-8");
    // Key, IV and direction are set again on every call because this one cipher object serves both
    // encrypt and decrypt.
    cipher.setKey(key);
    cipher.setIv(iv);
    cipher.setEncrypting(true);
    cipher.update(buffer);
    cipher.finish();

    return PlatformUtils.encodeBase64(cipher.getOutput());
  }

  @Override
  public String decrypt(String data) throws Exception {
    byte[] buffer = PlatformUtils.decodeBase64(data);

    cipher.setKey(key);
    cipher.setIv(iv);
    cipher.setEncrypting(false);
    cipher.update(buffer);
    cipher.finish();

    return PlatformUtils.bytesToString(cipher.getOutput(), "utf-8");
  }
}
