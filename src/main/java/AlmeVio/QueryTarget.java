package AlmeVio;

import java.util.List;

/**
 * The SELECT as the SOQL builders read it: items (getColumns), FROM table, joins, WHERE,
 * GROUP BY, HAVING, ORDER BY, LIMIT (-1: none), OFFSET (-1: none) and DISTINCT.
 */
public abstract class QueryTarget extends QueryStatement {
  protected ColumnList<JoinClause> joins = new ColumnList<JoinClause>();
  protected ColumnList groupBy = new ColumnList();
  protected BaseTask having;
  protected ColumnList<OrderByItem> orderBy = new ColumnList<OrderByItem>();
  protected int limit = -1;
  protected int offset = -1;
  protected boolean distinct;

  protected QueryTarget(String text, TableRef table) {
    super(text, table);
  }

  public ColumnList<JoinClause> getJoins() {
    return joins;
  }

  public ColumnList getGroupBy() {
    return groupBy;
  }

  public BaseTask getHaving() {
    return having;
  }

  public ColumnList<OrderByItem> getOrderBy() {
    return orderBy;
  }

  public int getLimit() {
    return limit;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public TableRef getMainTable() {
    return table;
  }

  /** The alias of the FROM table, or null. */
  public String getAlias() {
    return table == null ? null : table.getAlias();
  }

  public String getObjectName() {
    return getName();
  }

  @Override
  List<TableRef> getTables() {
    List<TableRef> list = super.getTables();
    for (JoinClause j : joins) list.add(j.getTable());
    return list;
  }

  /** The columns and functions that the joins' ON conditions refer to, in order. */
  public ColumnList<TableReference> getFilterColumns() {
    final ColumnList<TableReference> list = new ColumnList<TableReference>();
    for (JoinClause join : joins) {
      if (join.getCondition() == null) {
        continue;
      }
      try {
        join.getCondition().handle(new TaskContext() {
          @Override
          public void handle(TableReference ref) {
            list.add(ref);
          }
        });
      } catch (Exception e) {
        throw new ApiException("SQL", e.getMessage(), e);
      }
    }
    return list;
  }

  /** True when the WHERE condition holds a term that is constant, which a rewrite folds away. */
  public boolean needsRewrite() {
    return hasConstantTerm(where);
  }

  private static boolean hasConstantTerm(BaseComponent c) {
    if (c == null) return false;
    if (c.isConstant()) return true;
    if (c instanceof AndOrCondition) {
      return hasConstantTerm(((AndOrCondition) c).getLeft()) || hasConstantTerm(((AndOrCondition) c).getRight());
    }
    return c instanceof NegatedCriteria && hasConstantTerm(((NegatedCriteria) c).getOperand());
  }
}
