package AlmeVio;

/**
 * A select or filter column as written in SOQL: the path expression (Account.Name, or a
 * sub-select's field), its column name, the table (and alias) that owns it, and its alias.
 */
public class JoinedColumn {
  public String expression;
  public String columnName;
  public String owner;
  public String tableAlias;
  public String alias;
}
