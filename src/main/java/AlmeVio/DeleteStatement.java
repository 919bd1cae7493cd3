package AlmeVio;

/** DELETE FROM t WHERE ... */
public class DeleteStatement extends Logger {
  DeleteStatement(String text, TableRef table) {
    super(text, table);
  }
}
