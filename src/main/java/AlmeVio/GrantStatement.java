package AlmeVio;

/** GRANT ..., kept as text. */
public class GrantStatement extends Logger {
  GrantStatement(String text) {
    super(text, null);
  }
}
