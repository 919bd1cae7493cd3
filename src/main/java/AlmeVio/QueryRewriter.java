package AlmeVio;

/**
 * Walks a SELECT and rebuilds the parts that its hooks change: each select item, GROUP BY and
 * ORDER BY item through rewriteTableReference, WHERE and HAVING through rewriteCriteria. The base
 * hooks rebuild a condition from its rewritten operands and keep everything else; subclasses
 * override them. A replacing node takes over the replaced node's state (onAttach).
 */
public class QueryRewriter {
  /** The clause being walked, and the copy of the statement being rewritten. */
  protected QueryClause clause;
  protected SelectStatement statement;

  /** A copy of the statement with the hooks applied; the statement itself is not changed. */
  public SelectStatement rewrite(SelectStatement statement) throws Exception {
    SelectStatement s = this.statement = (SelectStatement) statement.clone();
    clause = QueryClause.COLUMNS;
    for (int i = 0; i < s.columns.size(); i++) s.columns.set(i, rewriteExpression((BaseComponent) s.columns.get(i)));
    clause = QueryClause.Grouping;
    for (int i = 0; i < s.groupBy.size(); i++) s.groupBy.set(i, rewriteExpression((BaseComponent) s.groupBy.get(i)));
    clause = QueryClause.OrderBy;
    for (int i = 0; i < s.orderBy.size(); i++) {
      OrderByItem o = s.orderBy.get(i);
      TableReference f = rewriteTableReference(o.getField());
      if (f != o.getField()) s.orderBy.set(i, new OrderByItem(f, o.getDirection(), o.hasNullOrdering() ? Boolean.valueOf(o.nullsFirst()) : null));
    }
    clause = QueryClause.Where;
    if (s.where != null) s.where = rewriteCriteria(s.where);
    clause = QueryClause.Having;
    if (s.having != null) s.having = rewriteCriteria(s.having);
    return s;
  }

  /** The rewrite NameMapper asks for before a SELECT is translated. */
  public SelectStatement rewrite(ConnectionConfig connection, SelectStatement statement) throws Exception {
    return rewrite(statement);
  }

  /** Sends conditions to rewriteCriteria and items to rewriteTableReference. */
  protected BaseComponent rewriteExpression(BaseComponent expr) throws Exception {
    BaseComponent result = expr;
    if (expr instanceof BaseTask) {
      result = rewriteCriteria((BaseTask) expr);
    } else if (expr instanceof TableReference) {
      result = rewriteTableReference((TableReference) expr);
    }
    if (result != null && result != expr) result.onAttach(expr);
    return result;
  }

  protected TableReference rewriteTableReference(TableReference ref) throws Exception {
    return ref;
  }

  /** Rebuilds AND / OR, NOT and comparisons whose operands changed. */
  protected BaseTask rewriteCriteria(BaseTask criteria) throws Exception {
    if (criteria instanceof AndOrCondition) {
      AndOrCondition c = (AndOrCondition) criteria;
      BaseComponent l = rewriteExpression(c.getLeft()), r = rewriteExpression(c.getRight());
      return l == c.getLeft() && r == c.getRight() ? c : new AndOrCondition(l, c.getOperator(), r);
    } else if (criteria instanceof NegatedCriteria) {
      BaseComponent o = rewriteExpression(((NegatedCriteria) criteria).getOperand());
      return o == ((NegatedCriteria) criteria).getOperand() ? criteria : new NegatedCriteria(o);
    } else if (criteria instanceof ComparisonCriteria && !(criteria instanceof SubqueryCriteria)) {
      ComparisonCriteria c = (ComparisonCriteria) criteria;
      if (c.getLeft() == null) return c;
      BaseComponent l = rewriteExpression(c.getLeft()), r = rewriteExpression(c.getRight());
      return l == c.getLeft() && r == c.getRight() ? c : new ComparisonCriteria(l, c.getOperator(), r);
    }
    return criteria;
  }
}
