package AlmeVio;

/**
 * The catalog and schema the tables of a query are looked up in.
 */
public class SchemaNamespace {
  public final String catalog;
  public final String schema;

  public SchemaNamespace(String catalog, String schema) {
    this.catalog = catalog;
    this.schema = schema;
  }
}
