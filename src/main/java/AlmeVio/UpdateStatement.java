package AlmeVio;

/** UPDATE t SET a = x, ... WHERE ...: the columns carry the new values. */
public class UpdateStatement extends Logger {
  UpdateStatement(String text, TableRef table) {
    super(text, table);
  }

  UpdateStatement(String text) {
    this(text, null);
  }
}
