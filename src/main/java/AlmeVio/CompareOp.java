package AlmeVio;

/**
 * Comparison operators of the syntax tree, each with the text SoqlBuilder writes for it. FALSE is
 * the constant "never matches" condition.
 */
public enum CompareOp {
  EQUAL("="),
  NOT_EQUAL("!="),
  LESS("<"),
  LESS_EQUAL("<="),
  GREATER(">"),
  GREATER_EQUAL(">="),
  LIKE("LIKE"),
  IN("IN"),
  NOT_IN("NOT IN"),
  IS("IS"),
  IS_NOT("IS NOT"),
  FALSE("FALSE");

  final String symbol;

  CompareOp(String symbol) {
    this.symbol = symbol;
  }
}
