package AlmeVio;

/**
 * A select item computed by the local engine from other items (an expression); the service
 * never sees it.
 */
public class DerivedColumn extends TableReference {
  public DerivedColumn(String name, String alias) {
    super(name, alias);
  }

  public boolean matchesName(String name) {
    return name != null && (name.equalsIgnoreCase(getTableName()) || name.equalsIgnoreCase(getAlias()));
  }
}
