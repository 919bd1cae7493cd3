package AlmeVio;

/**
 * A text encryptor named by its method (or algorithm); keys come from key material through
 * deriveBytes.
 */
abstract class AuthBase {
  /** length bytes derived from the UTF-8 key material (PasswordDeriveBytes, SHA1). */
  protected static byte[] deriveBytes(String keyMaterial, int length) throws Exception {
    return new PasswordDeriveBytes().deriveBytes(PlatformUtils.getBytes(keyMaterial), length);
  }

  public String getAlgorithmName() {
    return getMethodName();
  }

  public String getMethodName() {
    return getAlgorithmName();
  }

  public abstract void reset();

  public abstract String encrypt(String data) throws Exception;

  public abstract String decrypt(String data) throws Exception;
}
