package AlmeVio;

/** DROP TABLE t, and DROP of any other object, whose name is the table name. */
public class DropStatement extends Logger {
  DropStatement(String text, TableRef table) {
    super(text, table);
  }
}
