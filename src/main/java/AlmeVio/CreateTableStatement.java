package AlmeVio;

/** CREATE TABLE t (column definitions [, PRIMARY KEY (...)]). */
public class CreateTableStatement extends Logger {
  final ColumnList<ColumnDef> fields = new ColumnList<ColumnDef>();

  CreateTableStatement(String text, TableRef table) {
    super(text, table);
  }

  /** A statement built, not parsed: its table and columns are set on it. */
  CreateTableStatement(String text) {
    this(text, null);
  }

  public ColumnList<ColumnDef> getFields() {
    return fields;
  }
}
