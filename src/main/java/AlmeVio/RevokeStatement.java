package AlmeVio;

/** REVOKE ..., kept as text. */
public class RevokeStatement extends Logger {
  RevokeStatement(String text) {
    super(text, null);
  }
}
