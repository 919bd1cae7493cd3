package AlmeVio;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A value with its type: a literal, a bound parameter or a folded condition. It is also the value
 * holder SoqlBuilder reads: evaluate(nullText, ...) gives the value as text, nullText for null.
 */
public class ExpressionValue extends BaseComponent {
  Object value;
  ValueType type;

  /** A value whose type comes from the Java type: Number, Boolean, else text. */
  public ExpressionValue(Object value) {
    this(value, null);
  }

  ExpressionValue(Object value, ValueType type) {
    this.value = value;
    this.type = type;
  }

  @Override
  public ExpressionValue getValue() {
    return this;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  public ValueType getValueType() {
    if (value == null) return ValueType.NULL;
    if (type != null) return type;
    if (value instanceof Number) return ValueType.NUMBER;
    if (value instanceof Boolean) return ValueType.BOOLEAN;
    return ValueType.STRING;
  }

  /** The value as text; a number is written without exponent, a date as ISO text. */
  public String asString(String nullText) {
    return evaluate(nullText, (TimeZone) null);
  }

  /** True, false, non-zero numbers and the texts "true"/"1"; otherwise dflt. */
  public boolean asBoolean(boolean dflt) {
    if (value instanceof Boolean) return ((Boolean) value).booleanValue();
    if (value instanceof Number) return ((Number) value).doubleValue() != 0;
    if (value == null) return dflt;
    String s = value.toString().trim();
    if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
    if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
    return dflt;
  }

  public boolean toBoolean(boolean dflt) {
    return asBoolean(dflt);
  }

  public String evaluate(String nullText) {
    return evaluate(nullText, (TimeZone) null);
  }

  /** As evaluate(nullText), with dates written in UTC when utc is set. */
  public String evaluate(String nullText, boolean utc) {
    return evaluate(nullText, utc ? TimeZone.getTimeZone("UTC") : null);
  }

  /** As evaluate(nullText), with dates written in the given zone (null: the default zone). */
  public String evaluate(String nullText, TimeZone zone) {
    if (value == null) return nullText;
    if (value instanceof java.util.Date) {
      SimpleDateFormat f = new SimpleDateFormat(value instanceof java.sql.Date ? "yyyy-MM-dd"
          : "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
      if (zone != null) f.setTimeZone(zone);
      return f.format((java.util.Date) value);
    }
    if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
    if (value instanceof Double || value instanceof Float) return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    return value.toString();
  }

  @Override
  public String toString() {
    return asString("NULL");
  }
}
