package AlmeVio;

/** Type of an ExpressionValue. */
public enum ValueType {
  NULL,
  STRING,
  NUMBER,
  BOOLEAN;
}
