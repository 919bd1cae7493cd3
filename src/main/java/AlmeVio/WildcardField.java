package AlmeVio;

/**
 * A select item that only declares a result column of a given type (no value comes from the
 * service for it; SoqlBuilder leaves it out of the SOQL).
 */
public class WildcardField extends TableReference {
  private final String typeName;

  public WildcardField(String name, String alias, String typeName) {
    super(name, alias);
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getLabel() {
    return getAlias() != null ? getAlias() : getTableName();
  }

  public boolean matchesName(String name) {
    return name != null && name.equalsIgnoreCase(getLabel());
  }
}
