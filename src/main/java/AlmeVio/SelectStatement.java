package AlmeVio;

import java.util.List;

/**
 * A parsed statement. parse never throws: a text that does not parse comes back with error set
 * and a null target. For a SELECT the object is itself the select (getTarget() == this); for any
 * other kind getTarget() is that statement and this object carries its kind, its table and its
 * WHERE, so getFrom() / getTable() answer for GETDELETED, UPDATE, DELETE, ... as well.
 */
public class SelectStatement extends QueryTarget implements SelectQuery, FieldSource, Cloneable {
  /**
   * The statement as the query handlers read it: getElement and getCondition give its WHERE,
   * getSubQueries its sub-selects.
   */
  public SelectStatement getQueryInfo() {
    return this;
  }

  public SelectStatement getWhereClause() {
    return this;
  }

  public BaseTask getElement() {
    return where;
  }

  public BaseTask getCondition() {
    return where;
  }

  /** True for a SELECT, whose pages the caller follows by the rows@next token. */
  public boolean isQueryMode() {
    return statementType == StatementType.SELECT;
  }

  /** The SELECTs inside the statement: FROM / JOIN (SELECT ...) tables and x IN (SELECT ...) values. */
  public List<SelectStatement> getSubQueries() {
    List<SelectStatement> list = new java.util.ArrayList<SelectStatement>();
    for (TableRef t : getTables()) {
      if (t.isNestedQuery()) list.add(t.getNestedQuery());
    }
    addSubQueries(where, list);
    return list;
  }

  private static void addSubQueries(BaseComponent c, List<SelectStatement> list) {
    if (c instanceof SubqueryExpression) {
      list.add((SelectStatement) ((SubqueryExpression) c).getQuery());
    } else if (c instanceof AndOrCondition) {
      addSubQueries(((AndOrCondition) c).getLeft(), list);
      addSubQueries(((AndOrCondition) c).getRight(), list);
    } else if (c instanceof NegatedCriteria) {
      addSubQueries(((NegatedCriteria) c).getOperand(), list);
    } else if (c instanceof ComparisonCriteria) {
      addSubQueries(((ComparisonCriteria) c).getLeft(), list);
      addSubQueries(((ComparisonCriteria) c).getRight(), list);
    }
  }

  /** The statement itself, as getTarget(). */
  public Logger getQuery() {
    return target;
  }

  /** The parse error, null when the text parsed. */
  public String error;
  StatementType statementType = StatementType.UNKNOWN;
  OperationType operationType;
  Logger target;
  ColumnList<ConstantValue> parameters = new ColumnList<ConstantValue>();

  SelectStatement(String text) {
    super(text, null);
  }

  public static SelectStatement parse(String sql) {
    return SqlParser.parse(sql);
  }

  public String getText() {
    return text;
  }

  /** The hex SHA-256 digest of the text, the key its rows are kept under (CacheEntry). */
  public String getSignature() throws ApiException {
    return CacheEntry.hashKey(CryptoUtil.digest("SHA-256", text));
  }

  public StatementType getStatementType() {
    return statementType;
  }

  public StatementType getType() {
    return statementType;
  }

  /** CREATEVIEW or ALTERVIEW for CREATE / ALTER VIEW ... AS SELECT, else null. */
  public OperationType getOperationType() {
    return operationType;
  }

  /** The statement itself: this for a SELECT, null when the text did not parse. */
  public Logger getTarget() {
    return target;
  }

  public Logger getStatement() {
    return target;
  }

  /** This statement when it is a SELECT, else null. */
  public QueryTarget getSelect() {
    return statementType == StatementType.SELECT ? this : null;
  }

  public QueryTarget getQueryExpression() {
    return getSelect();
  }

  /** The statement seen from its FROM table; null when there is no table. */
  public SelectStatement getFrom() {
    return table == null ? null : this;
  }

  /** The FROM table, whose alias setSource changes. */
  public TableRef getSource() {
    return table;
  }

  public InsertStatement getInsert() {
    return statementType == StatementType.INSERT ? (InsertStatement) target : null;
  }

  public InsertStatement getUpsert() {
    return statementType == StatementType.UPSERT ? (InsertStatement) target : null;
  }

  public UpdateStatement getUpdate() {
    return statementType == StatementType.UPDATE ? (UpdateStatement) target : null;
  }

  public DeleteStatement getDelete() {
    return statementType == StatementType.DELETE ? (DeleteStatement) target : null;
  }

  /** The ? and @name markers of the whole text, in order of appearance; bind sets their values. */
  public List<ConstantValue> getParameters() {
    return parameters;
  }

  /** A copy whose lists can be changed without changing this statement. */
  @Override
  public Object clone() {
    try {
      SelectStatement c = (SelectStatement) super.clone();
      c.columns = (ColumnList) columns.clone();
      c.joins = (ColumnList<JoinClause>) joins.clone();
      c.groupBy = (ColumnList) groupBy.clone();
      c.orderBy = (ColumnList<OrderByItem>) orderBy.clone();
      if (target == this) c.target = c;
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
