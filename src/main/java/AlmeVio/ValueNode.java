package AlmeVio;

/** The result of BaseComponent.evaluate. */
public class ValueNode extends ExpressionValue {
  ValueNode(Object value, ValueType type) {
    super(value, type);
  }

  public static ValueNode empty() {
    return new ValueNode(null, null);
  }
}
