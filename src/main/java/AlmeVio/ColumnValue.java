package AlmeVio;

/** A named parameter value with its java.sql.Types code (see SoqlSchemaParser.bindParameters). */
public class ColumnValue implements Cloneable {
  private final String name;
  private final int type;
  private final Object value;

  public ColumnValue(String name, int type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public String getString() {
    return value == null ? null : value.toString();
  }

  @Override
  public Object clone() {
    return new ColumnValue(name, type, value);
  }
}
