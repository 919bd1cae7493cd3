package AlmeVio;

/** SET name = value, ...: each column carries its value. */
public class SetStatement extends Logger {
  SetStatement(String text) {
    super(text, null);
  }
}
