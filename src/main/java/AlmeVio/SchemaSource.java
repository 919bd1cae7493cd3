package AlmeVio;

/**
 * Where the passthrough parser reads the columns of an object. The first column also carries the
 * object's properties: objectname, relationshipnames and childtables.
 */
public interface SchemaSource {
  ColumnInfo[] getColumns(String catalog, String schema, String table) throws ApiException;
}
