package AlmeVio;

/** x IN (SELECT ...) and x NOT IN (SELECT ...); the right side is a SubqueryExpression. */
public class SubqueryCriteria extends ComparisonCriteria {
  public SubqueryCriteria(ColumnRef2 left, CompareOp operator, SubqueryExpression right) {
    super(left, operator, right);
  }

  /** The sub-select. */
  public SelectStatement getSelect() {
    return (SelectStatement) ((SubqueryExpression) getRight()).getQuery();
  }
}
