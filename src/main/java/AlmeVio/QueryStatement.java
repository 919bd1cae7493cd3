package AlmeVio;

/** A statement that yields rows; SelectStatement is the one kind. */
public abstract class QueryStatement extends Logger {
  protected QueryStatement(String text, TableRef table) {
    super(text, table);
  }
}
