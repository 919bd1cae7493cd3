package AlmeVio;

/** A column reference as the SOQL builder and the DML statements build it (see ColumnRef). */
public class ColumnRef2 extends ColumnRef {
  public ColumnRef2(TableRef owner, String name, String alias, BaseComponent value) {
    super(owner, name, alias, value);
  }

  public ColumnRef2(TableRef owner, String name) {
    this(owner, name, null, null);
  }

  public ColumnRef2(String name) {
    this(null, name, null, null);
  }

  /** An assignment name = value. */
  public ColumnRef2(String name, BaseComponent value) {
    this(null, name, null, value);
  }

  /** The assigned value when it is a literal or a parameter marker, else null. */
  @Override
  public ConstantValue getValue() {
    return getValueExpression() instanceof ConstantValue ? (ConstantValue) getValueExpression() : null;
  }

  public boolean hasAlias() {
    return getAlias() != null;
  }
}
