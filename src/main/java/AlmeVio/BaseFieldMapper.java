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
   * The column names are those of the rows to write (an UPDATE's Id among them); describe looks
   * them up in the object's description (else every description is null).
   */
  public BaseFieldMapper(BulkRowReader rows, SelectStatement query, ConnectionInfo connection, boolean describe) throws ApiException {
    columnNames = new String[rows.getColumnCount()];
    for (int i = 0; i < columnNames.length; i++) {
      columnNames[i] = rows.getColumnName(i + 1);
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
