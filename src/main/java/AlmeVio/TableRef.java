package AlmeVio;

/**
 * A table of a statement: a FROM or JOIN item, the target of INSERT / UPDATE / DELETE, or the
 * object named by another statement. A FROM (SELECT ...) item is a nested query.
 */
public class TableRef implements FieldSource {
  private final String catalog;
  private final String schema;
  private final String name;
  private String alias;
  private final SelectStatement nestedQuery;
  ColumnList columns = new ColumnList();
  JoinClause related;

  public TableRef(String catalog, String schema, String name, String alias) {
    this(catalog, schema, name, alias, null);
  }

  private TableRef(String catalog, String schema, String name, String alias, SelectStatement nestedQuery) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.alias = alias;
    this.nestedQuery = nestedQuery;
  }

  public TableRef(String catalog, String schema, String name) {
    this(catalog, schema, name, null);
  }

  public TableRef(String name, String alias) {
    this(null, null, name, alias);
  }

  public TableRef(String name) {
    this(null, null, name, null);
  }

  /** FROM (joined tables) alias, a nested join; the name is the alias. */
  public TableRef(String alias, JoinClause join) {
    this(null, null, alias, alias);
    related = join;
  }

  /** FROM (query) alias; the name is the alias. */
  public TableRef(SelectStatement query, String alias) {
    this(null, null, alias, alias, query);
  }

  public String getName() {
    return name;
  }

  /** The name as SQL writes it, after its catalog and schema when they are set. */
  public String i() {
    return (catalog != null ? catalog + "." : "") + (schema != null ? schema + "." : "") + name;
  }

  public String getTable() {
    return name;
  }

  public String getTableName() {
    return name;
  }

  /** The name that qualifies the table's columns in the tree (see TableReference.getQualifiedName). */
  public String getSchemaName() {
    return name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  /** The alias as written, or null. */
  public String getAlias() {
    return alias;
  }

  /** The alias, else the name: the name columns use to refer to the table. */
  public String getAliasName() {
    return alias != null ? alias : name;
  }

  /** Makes the table appear under the given name (GetDeleted runs a query for another alias). */
  public void setSource(String alias) {
    this.alias = alias;
  }

  /** The table a derived table (a nested query) reads; null for a plain table. */
  public TableRef getSourceTable() {
    return isNestedQuery() && getNestedQuery() != null ? getNestedQuery().getTable() : null;
  }

  public boolean isNestedQuery() {
    return nestedQuery != null;
  }

  public SelectStatement getNestedQuery() {
    return nestedQuery;
  }

  /**
   * A FROM table leads to the tables joined to it: its related reference is the first join, whose
   * table's related reference is the next one. No table has a join parent.
   */
  public boolean hasJoinParent() {
    return false;
  }

  public TableRef getJoinParent() {
    return null;
  }

  public JoinClause getRelatedRef() {
    return related;
  }

  /** The column list of the DML statement that targets this table (empty for DELETE). */
  public ColumnList getColumns() {
    return columns;
  }

  /** True when the text names this table or its alias. */
  boolean isNamed(String text) {
    return PlatformUtils.equalsIgnoreCase(text, alias) || PlatformUtils.equalsIgnoreCase(text, name);
  }

  @Override
  public String toString() {
    return name + (alias != null ? " " + alias : "");
  }
}
