package AlmeVio;

/**
 * A stored-password scheme: encrypt makes the stored form of a password, verify checks the
 * client's proof against the stored form.
 */
abstract class PasswordCodec {
  public abstract String encrypt(String password) throws Exception;

  public abstract boolean verify() throws Exception;
}
