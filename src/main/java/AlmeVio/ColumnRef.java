package AlmeVio;

/**
 * A column reference: a select item, an operand of a condition, or an assignment of INSERT,
 * UPDATE, SET or EXEC (then it carries its value). The owner is the FROM or JOIN table that the
 * qualifier (table name or alias) names; it is null for an unqualified column.
 */
public abstract class ColumnRef extends TableReference {
  private TableRef owner;
  private final BaseComponent value;

  protected ColumnRef(TableRef owner, String name, String alias, BaseComponent value) {
    super(name, alias);
    this.owner = owner;
    this.value = value;
  }

  @Override
  public TableRef getOwner() {
    return owner;
  }

  void setOwner(TableRef owner) {
    this.owner = owner;
  }

  @Override
  public String getName() {
    return getTableName();
  }

  @Override
  public String getOutputName() {
    return getAlias() != null ? getAlias() : getTableName();
  }

  @Override
  public TableRef getTable() {
    return owner;
  }

  public TableRef getTableRef() {
    return owner;
  }

  /** The assigned value (INSERT, UPDATE, SET, EXEC), or null. */
  public BaseComponent getValueExpression() {
    return value;
  }

  /** True when the assigned value is the empty text ''. */
  public boolean hasEmptyValue() {
    return value != null && value.isConstant() && "".equals(value.getValue().asString(null));
  }

  /** A column compared with another column is written as its name. */
  @Override
  public ExpressionValue getValueHolder() {
    return value != null ? value.getValueHolder() : new ExpressionValue(getName());
  }

  @Override
  public boolean matchesName(String name) {
    return PlatformUtils.equalsIgnoreCase(name, getTableName()) || PlatformUtils.equalsIgnoreCase(name, getAlias());
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }
}
