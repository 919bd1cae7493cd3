package AlmeVio;

/** CREATE TABLE t (column definitions [, PRIMARY KEY (...)]). */
public class CreateTableStatement extends Logger {
  final ColumnList<ColumnDef> fields = new ColumnList<ColumnDef>();

  CreateTableStatement(String text, TableRef table) {
    super(text, table);
  }

  public ColumnList<ColumnDef> getFields() {
    return fields;
  }
}
