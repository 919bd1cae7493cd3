package AlmeVio;

/**
 * Lines up the columns of the rows to write with the target object's described columns: for each
 * column of the row set its name, its position in the rows and its description (null when the
 * object has no such column, as for "Account.ExtId__c" or externalidcolumn). A subclass sizes
 * its own arrays in allocate and reads each column in mapColumn.
 */
public abstract class BaseFieldMapper {
  protected String[] columnNames;
  protected int[] columnIndexes;
  protected ColumnInfo[] columns;

  /**
   * The column names are those of the statement's column list; describe looks them up in the
   * object's description (else every description is null).
   */
  public BaseFieldMapper(BulkRowReader rows, SelectStatement query, ConnectionInfo connection, boolean describe) throws ApiException {
    ColumnList list = query.getTarget() == null ? null : query.getTarget().getColumns();
    columnNames = new String[list == null ? 0 : list.size()];
    for (int i = 0; i < columnNames.length; i++) {
      columnNames[i] = ((BaseComponent) list.get(i)).getColumnName();
    }
    FieldTable table = describe ? ColumnAttributes.describeTable(connection, query.getTarget().getName()) : null;
    columnIndexes = new int[columnNames.length];
    columns = new ColumnInfo[columnNames.length];
    for (int i = 0; i < columnNames.length; i++) {
      columnIndexes[i] = rows.findColumn(columnNames[i]);
      columns[i] = table == null ? null : table.getColumn(columnNames[i]);
    }
    allocate();
    for (int i = 0; i < columnNames.length; i++) {
      mapColumn(i);
    }
  }

  public abstract void allocate();

  public abstract void mapColumn(int index);
}
