package AlmeVio;

/**
 * INSERT INTO t (a, b) VALUES (x, y) and INSERT INTO t (a, b) SELECT ...; UPSERT has the same
 * shape. With VALUES each column carries its value; with SELECT getSelect() gives the rows.
 */
public class InsertStatement extends Logger {
  SelectStatement select;

  InsertStatement(String text, TableRef table) {
    super(text, table);
  }

  InsertStatement(String text) {
    this(text, null);
  }

  /** The SELECT of INSERT ... SELECT, else null. */
  public SelectStatement getSelect() {
    return select;
  }
}
