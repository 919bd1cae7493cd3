package AlmeVio;

import java.util.HashSet;
import java.util.Vector;

/**
 * What the service can't run of a SELECT on a CRM object, evaluated on the rows that come back:
 * the terms the connector's QueryEvaluation planner (SoqlFilterBuilder) leaves local, DISTINCT and
 * OFFSET. The statement sent (getSent) is the SELECT without them; LIMIT goes with it only when
 * nothing but the OFFSET rows is left to do here.
 */
class LocalEvaluation {
  private final SelectStatement statement;
  private final SelectStatement sent;
  private final QueryPlan plan;

  private LocalEvaluation(SelectStatement statement, QueryPlan plan) {
    this.statement = statement;
    this.plan = plan;
    sent = (SelectStatement) statement.clone();
    sent.offset = -1;
    if (plan.localTerms.isEmpty() && !statement.isDistinct()) {
      sent.limit = statement.getLimit() < 0 ? -1 : statement.getLimit() + statement.getOffset();
    } else {
      sent.limit = -1;
    }
  }

  /** The local part of a SELECT, or null when the service runs all of it. */
  static LocalEvaluation plan(ConnectionInfo info, SelectStatement statement) throws Exception {
    Class planner = (Class) AggregateFunctions.options.get(ConnectorOption.QueryEvaluation);
    QueryPlan plan = ((QueryTaskBase) planner.getDeclaredConstructor().newInstance()).plan(info, statement);
    if (plan.localTerms.isEmpty() && !statement.isDistinct() && statement.getOffset() <= 0) {
      return null;
    }
    return new LocalEvaluation(statement, plan);
  }

  /** The SELECT the service runs. */
  SelectStatement getSent() {
    return sent;
  }

  /**
   * The statement's result from the rows the sent SELECT returned; columns are the statement's
   * own, which the sent rows hold first.
   */
  QueryResult evaluate(QueryResult fetched, ColumnInfo[] columns) {
    Vector<Vector> rows = new Vector<Vector>();
    for (Vector row : fetched.getRows()) {
      rows.add(new Vector(row.subList(0, columns.length)));
    }
    if (statement.isDistinct()) {
      rows = distinct(rows);
    }
    int from = Math.min(Math.max(statement.getOffset(), 0), rows.size());
    int to = statement.getLimit() < 0 ? rows.size() : Math.min(rows.size(), from + statement.getLimit());
    return new QueryResult(columns, new Vector<Vector>(rows.subList(from, to)));
  }

  /** The rows whose values no row before them holds, in their order. */
  private static Vector<Vector> distinct(Vector<Vector> rows) {
    GroupCollector keys = new GroupCollector();
    for (Vector row : rows) {
      for (Object value : row) {
        keys.addItem(value == null ? null : value.toString());
      }
      keys.endGroup();
    }
    HashSet<Vector> seen = new HashSet<Vector>();
    Vector<Vector> result = new Vector<Vector>();
    for (int i = 0; i < rows.size(); i++) {
      if (seen.add(keys.getGroups().get(i))) {
        result.add(rows.get(i));
      }
    }
    return result;
  }
}
