package AlmeVio;

/**
 * A push-down planner: plan walks a SELECT and asks, clause by clause, whether the service can
 * run it; what it cannot goes into the plan as a local term. The accept hooks take everything
 * unless a subclass says otherwise.
 */
public abstract class QueryTaskBase {
  protected ConnectionInfo context;
  private QueryPlan plan;

  public QueryPlan plan(ConnectionInfo connection, QueryTarget query) {
    context = connection;
    QueryPlan p = prepare(query);
    for (Object c : query.getColumns()) {
      if (!acceptColumn((TableReference) c)) {
        p.addLocalTerm(c, QueryClause.COLUMNS);
      }
    }
    for (JoinClause j : query.getJoins()) {
      if (!acceptJoin(j)) {
        p.addLocalTerm(j, QueryClause.Join);
      }
    }
    if (query.getWhere() != null && !acceptWhere(query.getWhere())) {
      p.addLocalTerm(query.getWhere(), QueryClause.Where);
    }
    for (Object g : query.getGroupBy()) {
      if (!acceptGroupBy((BaseComponent) g)) {
        p.addLocalTerm(g, QueryClause.Grouping);
      }
    }
    if (query.getHaving() != null) {
      acceptHaving(query.getHaving());
    }
    for (OrderByItem o : query.getOrderBy()) {
      if (!acceptOrderBy(o)) {
        p.addLocalTerm(o, QueryClause.OrderBy);
      } else if (needsLocalSort(null)) {
        p.localSort = true;
      }
    }
    if (!p.localTerms.isEmpty() && p.support == SupportLevel.Full) {
      p.support = SupportLevel.Partial;
    }
    return p;
  }

  protected QueryPlan prepare(QueryTarget query) {
    return plan = new QueryPlan();
  }

  protected void setSupport(Object level) {
    plan.support = (SupportLevel) level;
  }

  protected void addLocalTerm(Object term, QueryClause clause) {
    plan.addLocalTerm(term, clause);
  }

  protected boolean acceptColumn(TableReference column) { return true; }
  protected boolean acceptJoin(JoinClause join) { return true; }
  protected boolean acceptWhere(ContentValue criteria) { return true; }
  protected boolean acceptGroupBy(BaseComponent value) { return true; }
  protected boolean acceptHaving(BaseTask having) { return true; }
  protected boolean acceptOrderBy(OrderByItem item) { return true; }
  protected boolean needsLocalSort(ContentValue criteria) { return false; }
}
