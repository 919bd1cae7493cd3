package AlmeVio;

/** The operator of an AndOrCondition. */
public enum LogicalOp {
  And,
  Or;
}
