package AlmeVio;

import java.math.BigDecimal;

/**
 * A literal or a parameter marker ("?" or "@name"). A marker has no value until bind is called;
 * until then it is not constant.
 */
public class ConstantValue extends ExpressionValue implements Operand {
  private final String marker;
  private boolean bound;

  /** A parameter marker: "?" or "@name". */
  public ConstantValue(String marker) {
    super(null, null);
    this.marker = marker;
  }

  /** A literal of the given type (null: taken from the value). */
  public ConstantValue(ValueType type, Object value) {
    super(value, type);
    this.marker = null;
  }

  /** A literal holding a computed value. */
  public ConstantValue(ExpressionValue value) {
    this(value == null ? null : value.type, value == null ? null : value.value);
  }

  public boolean isParameter() {
    return marker != null;
  }

  /** The parameter name of an "@name" marker, without the '@'; null for "?" and literals. */
  @Override
  public String getName() {
    return marker != null && marker.startsWith("@") ? marker.substring(1) : null;
  }

  /** Sets the value of a parameter marker; the type follows the Java type of the value. */
  public void bind(Object value) {
    this.value = value;
    this.type = null;
    this.bound = true;
  }

  @Override
  public boolean isConstant() {
    return marker == null || bound;
  }

  /** The java.sql.Types code of the value: INTEGER for whole numbers, DECIMAL, VARCHAR, ... */
  public int getType() {
    switch (getValueType()) {
      case NULL:
        return java.sql.Types.NULL;
      case BOOLEAN:
        return java.sql.Types.BOOLEAN;
      case NUMBER:
        if (value instanceof Integer || value instanceof Long || value instanceof Short) return java.sql.Types.INTEGER;
        try {
          return new BigDecimal(value.toString()).scale() <= 0 ? java.sql.Types.INTEGER : java.sql.Types.DECIMAL;
        } catch (NumberFormatException e) {
          return java.sql.Types.DOUBLE;
        }
      default:
        return java.sql.Types.VARCHAR;
    }
  }

  public int getKind() {
    return getType();
  }

  public int getNumber(int def) {
    try {
      return value == null ? def : new BigDecimal(value.toString()).intValueExact();
    } catch (RuntimeException e) {
      return def;
    }
  }

  public Object evaluate(QueryContext context, ResultSetReader2 reader) {
    return value;
  }

  @Override
  public String toString() {
    return marker != null && !bound ? marker : super.toString();
  }
}
