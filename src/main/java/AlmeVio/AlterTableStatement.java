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

  /** The definition part of the statement: its columns and what is done with them. */
  public AlterTableStatement getTableDef() {
    return this;
  }

  /** ADD when the statement adds columns, else DROP. */
  public AlterTableTarget getTarget() {
    return fields.isEmpty() ? AlterTableTarget.DROP : AlterTableTarget.ADD;
  }

  public ColumnList<ColumnDef> getFields() {
    return fields;
  }
}
