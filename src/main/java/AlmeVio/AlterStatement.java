package AlmeVio;

/** An ALTER statement; ALTER TABLE is AlterTableStatement, any other is kept as text. */
public class AlterStatement extends Logger {
  AlterStatement(String text, TableRef table) {
    super(text, table);
  }
}
