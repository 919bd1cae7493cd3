package AlmeVio;

/**
 * A schema of the connection, with the catalog that holds it (DatabaseMetaData.getSchemas).
 */
public class SchemaInfo {
    public final String catalog;
    public final String schema;

    public SchemaInfo(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }
}
