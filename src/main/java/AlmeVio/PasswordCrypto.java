/*
 * Encrypts and decrypts text with one fixed password through CryptoUtil.crypt and reports the
 * method name PASSWORD. Encryption encodes the text before calling crypt, and decryption calls
 * crypt first and then decodes its output.
 */
package AlmeVio;

class PasswordCrypto extends AuthBase {
  public static final String PASSWORD_METHOD = "PASSWORD";
  private final String password;

  public PasswordCrypto(String password) {
    this.password = password;
  }

  public static PasswordCrypto create(String password) throws Exception {
    return new PasswordCrypto(password);
  }

  @Override
  public String getMethodName() {
    return PASSWORD_METHOD;
  }

  @Override
  public String encrypt(String content) throws Exception {
    return CryptoUtil.crypt(password, PlatformUtils.encodeText(content));
  }

  @Override
  public String decrypt(String content) throws Exception {
    return PlatformUtils.decodeText(CryptoUtil.crypt(password, content));
  }

  @Override
  public void reset() {
  }
}
