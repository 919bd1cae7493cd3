package AlmeVio;

/**
 * ALTER TABLE t ADD [COLUMN] definition, ... / DROP [COLUMN] name, ...: getFields() gives the
 * added columns and getColumns() the dropped ones.
 */
public class AlterTableStatement extends AlterStatement {
  final ColumnList<ColumnDef> fields = new ColumnList<ColumnDef>();

  AlterTableStatement(String text, TableRef table) {
    super(text, table);
  }

  public ColumnList<ColumnDef> getFields() {
    return fields;
  }
}
