package AlmeVio;

/** USE name; the table name is the database name. */
public class UseStatement extends Logger {
  UseStatement(String text, TableRef database) {
    super(text, database);
  }
}
