package AlmeVio;

/**
 * A function call or aggregate. COUNT(*) has the single argument CountAllMarker; COUNT(DISTINCT x)
 * has the single argument DISTINCT(x). The argument list may be changed in place.
 */
public class FunctionField extends TableReference {
  private final String schemaName;
  private final ColumnList arguments;
  private final String returnType;

  public FunctionField(String schemaName, String name, ColumnList arguments, String alias, String returnType) {
    super(name, alias);
    this.schemaName = schemaName;
    this.arguments = arguments == null ? new ColumnList() : arguments;
    this.returnType = returnType;
  }

  public FunctionField(String name, String alias, ColumnList arguments) {
    this(null, name, arguments, alias, null);
  }

  public FunctionField(String name, ColumnList arguments) {
    this(null, name, arguments, null, null);
  }

  @Override
  public String getName() {
    return getTableName();
  }

  @Override
  public String getOutputName() {
    return getAlias() != null ? getAlias() : getTableName();
  }

  public ColumnList getArguments() {
    return arguments;
  }

  /** The schema the function was qualified with, or null. */
  public String getSchemaName() {
    return schemaName;
  }

  /** The declared result type name, or null. */
  public String getReturnType() {
    return returnType;
  }

  /** Visits the function and then its arguments. */
  @Override
  public void handle(TaskContext task) throws Exception {
    super.handle(task);
    for (Object arg : arguments) ((BaseComponent) arg).handle(task);
  }

  @Override
  public boolean matchesName(String name) {
    return PlatformUtils.equalsIgnoreCase(name, getTableName()) || PlatformUtils.equalsIgnoreCase(name, getAlias());
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder(getTableName()).append('(');
    for (int i = 0; i < arguments.size(); i++) b.append(i > 0 ? ", " : "").append(arguments.get(i));
    return b.append(')').toString();
  }
}
