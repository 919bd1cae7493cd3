package AlmeVio;

/**
 * Describes the objects a passthrough SOQL query names, through the connection's metadata.
 */
public class OutputColumnResolver implements SchemaSource {
  private final ConnectionInfo connection;

  public OutputColumnResolver(ConnectionInfo connection) {
    this.connection = connection;
  }

  public ColumnInfo[] getColumns(String catalog, String schema, String table) throws ApiException {
    return ColumnAttributes.describeRelations(connection, null, null, table);
  }
}
