package AlmeVio;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * What the service can't run of a SELECT on a CRM object, evaluated on the rows that come back.
 * The connector's QueryEvaluation planner (SoqlFilterBuilder) names the terms left local: WHERE
 * conjuncts (as a comparison of two columns), ORDER BY, GROUP BY, HAVING, joins and the functions
 * of the select list (computed on the columns of their arguments, read instead); DISTINCT and
 * OFFSET are always done here, and rows it says to sort here as well are sorted again. The
 * statement sent (getSent) is the SELECT without those terms, reading the columns they need after
 * its own (with local grouping: the grouped and aggregated columns). LIMIT goes with it only when
 * nothing but the OFFSET rows is left to do here. A join left local (no relationship joins the
 * objects) takes all the rest with it: each table is read on its own (getSources) and the rows
 * are joined here on the ON condition.
 */
class LocalEvaluation implements EvalContext {
  private final SelectStatement statement;
  private final SelectStatement sent;
  private final QueryContext context;
  /** The conjuncts of the WHERE evaluated here. */
  private final Vector<BaseComponent> where = new Vector<BaseComponent>();
  private final boolean aggregate;
  private final boolean sort;
  private final boolean join;
  /** The columns the sources read, table after table, as the joined rows hold them. */
  private final ColumnList joined = new ColumnList();
  /** With grouping here: the select items, then the aggregates HAVING and ORDER BY name besides; a grouped row holds their values. */
  private final Vector<Object> items = new Vector<Object>();

  private LocalEvaluation(SelectStatement statement, QueryPlan plan, QueryContext context) {
    this.statement = statement;
    this.context = context;
    sent = (SelectStatement) statement.clone();
    join = plan.localTerms.containsKey(QueryClause.Join);
    Vector<Object> terms = plan.localTerms.get(QueryClause.Where);
    if (join && statement.getWhere() != null) {
      where.add(statement.getWhere());
      sent.where = null;
    } else if (terms != null) {
      sent.where = (BaseTask) split(statement.getWhere(), terms);
    }
    aggregate = plan.localTerms.containsKey(QueryClause.Grouping) || plan.localTerms.containsKey(QueryClause.Having)
        || (join || !where.isEmpty()) && (!statement.getGroupBy().isEmpty() || hasAggregate(statement.getColumns()));
    boolean order = plan.localTerms.containsKey(QueryClause.OrderBy) || (join || aggregate) && !statement.getOrderBy().isEmpty();
    sort = order || plan.localSort;
    if (aggregate) {
      sent.columns = new ColumnList();
      sent.groupBy = new ColumnList();
      sent.having = null;
      for (Object item : statement.getGroupBy()) {
        need(item);
      }
      items.addAll(statement.getColumns());
      columnsOf(statement.getHaving(), items, true);
      for (OrderByItem item : statement.getOrderBy()) {
        columnsOf(item.getField(), items, true);
      }
      for (Object item : items) {
        if (isAggregate(item)) {
          for (Object argument : ((FunctionField) item).getArguments()) {
            need(argument instanceof FunctionField ? ((FunctionField) argument).getArguments().get(0) : argument);
          }
        } else {
          need(item);
        }
      }
    }
    for (Object item : plan.localTerms.getOrDefault(QueryClause.COLUMNS, new Vector<Object>())) {
      if (!isAggregate(item) && sent.getColumns().remove(item)) {
        for (Object column : columnsOf((BaseComponent) item, new Vector<Object>())) {
          need(column);
        }
      }
    }
    for (BaseComponent c : where) {
      for (Object column : columnsOf(c, new Vector<Object>())) {
        need(column);
      }
    }
    if (order) {
      sent.orderBy = new ColumnList<OrderByItem>();
      for (OrderByItem item : statement.getOrderBy()) {
        if (!aggregate) {
          for (Object column : columnsOf(item.getField(), new Vector<Object>())) {
            need(column);
          }
        }
      }
    }
    if (sent.getColumns().isEmpty()) {
      need(new ColumnRef2(statement.getTable(), "Id"));
    }
    boolean local = join || aggregate || order || !where.isEmpty() || statement.isDistinct();
    sent.offset = -1;
    sent.limit = local || statement.getLimit() < 0 ? -1 : statement.getLimit() + Math.max(statement.getOffset(), 0);
  }

  /** The local part of a SELECT, or null when the service runs all of it. */
  static LocalEvaluation plan(ConnectionInfo info, SelectStatement statement) throws Exception {
    Class planner = (Class) AggregateFunctions.options.get(ConnectorOption.QueryEvaluation);
    QueryPlan plan = ((QueryTaskBase) planner.getDeclaredConstructor().newInstance()).plan(info, statement);
    if (plan.localTerms.isEmpty() && !plan.localSort && !statement.isDistinct() && statement.getOffset() <= 0) {
      return null;
    }
    return new LocalEvaluation(statement, plan, info.getQueryContext());
  }

  /**
   * The local part of a SELECT on a table a script answers, which takes no clause but its inputs:
   * the WHERE conjuncts it does not take as inputs, GROUP BY, HAVING and the aggregates, ORDER BY,
   * DISTINCT, LIMIT and OFFSET; null when there is none. The script is still sent the WHERE but the
   * terms of those the service can't run: one that reads its rows with a SELECT (as CreateSchema
   * writes them) has the service filter them too.
   */
  static LocalEvaluation forScript(ConnectionInfo info, SelectStatement statement, Vector<Object> where) throws Exception {
    QueryPlan plan = new QueryPlan();
    for (OrderByItem item : statement.getOrderBy()) {
      plan.addLocalTerm(item, QueryClause.OrderBy);
    }
    for (Object term : where) {
      plan.addLocalTerm(term, QueryClause.Where);
    }
    if (!statement.getGroupBy().isEmpty() || statement.getHaving() != null || hasAggregate(statement.getColumns())) {
      plan.addLocalTerm(statement.getGroupBy(), QueryClause.Grouping);
    }
    if (plan.localTerms.isEmpty() && !statement.isDistinct() && statement.getLimit() < 0 && statement.getOffset() <= 0) {
      return null;
    }
    LocalEvaluation planned = plan(info, statement);
    QueryPlan refused = new QueryPlan();
    for (Object term : planned == null ? new Vector<BaseComponent>() : planned.where) {
      if (where.contains(term)) {
        refused.addLocalTerm(term, QueryClause.Where);
      }
    }
    LocalEvaluation local = new LocalEvaluation(statement, plan, info.getQueryContext());
    local.sent.where = new LocalEvaluation(statement, refused, info.getQueryContext()).sent.where;
    return local;
  }

  /** The SELECT the service runs. */
  SelectStatement getSent() {
    return sent;
  }

  /**
   * For a join done here, a SELECT of each table of the statement (the FROM table, then each
   * joined one) reading the columns the statement and the ON conditions name of it; else null.
   */
  Vector<SelectStatement> getSources() {
    if (!join) {
      return null;
    }
    Vector<Object> columns = new Vector<Object>();
    for (Object item : sent.getColumns()) {
      columnsOf((BaseComponent) item, columns);
    }
    Vector<TableRef> tables = new Vector<TableRef>();
    tables.add(statement.getTable());
    for (JoinClause clause : statement.getJoins()) {
      tables.add(clause.getTable());
      columnsOf(clause.getCondition(), columns);
    }
    Vector<SelectStatement> sources = new Vector<SelectStatement>();
    for (TableRef table : tables) {
      Vector<String> names = new Vector<String>();
      for (Object c : columns) {
        TableRef owner = ((ColumnRef) c).getOwner();
        if ((owner == null ? statement.getTable() : owner) == table && !names.contains(((ColumnRef) c).getName())) {
          names.add(((ColumnRef) c).getName());
        }
      }
      if (names.isEmpty()) {
        names.add("Id");
      }
      for (String name : names) {
        joined.add(new ColumnRef2(table, name));
      }
      SelectStatement source = SelectStatement.parse("SELECT " + String.join(", ", names) + " FROM " + table.getName());
      source.where = (BaseTask) only(statement.getWhere(), table);
      sources.add(source);
    }
    return sources;
  }

  /** The conjuncts of a WHERE that name columns of the table alone (they are also tested here). */
  private BaseComponent only(BaseComponent c, TableRef table) {
    if (c instanceof AndOrCondition && ((AndOrCondition) c).getOperator() == LogicalOp.And) {
      BaseComponent left = only(((AndOrCondition) c).getLeft(), table);
      BaseComponent right = only(((AndOrCondition) c).getRight(), table);
      return left == null ? right : right == null ? left : new AndOrCondition(left, LogicalOp.And, right);
    }
    Vector<Object> columns = columnsOf(c, new Vector<Object>());
    for (Object column : columns) {
      TableRef owner = ((ColumnRef) column).getOwner();
      if ((owner == null ? statement.getTable() : owner) != table) {
        return null;
      }
    }
    return c == null || columns.isEmpty() ? null : c;
  }

  /**
   * The rows of the sources joined as the statement's joins say (INNER, LEFT, RIGHT, FULL,
   * CROSS), holding the columns of the sent SELECT.
   */
  QueryResult join(Vector<QueryResult> parts) throws Exception {
    Vector<Vector> rows = parts.get(0).getRows();
    int width = parts.get(0).getColumns().length;
    for (int j = 0; j < statement.getJoins().size(); j++) {
      JoinClause clause = statement.getJoins().get(j);
      JoinType type = clause.getJoinType();
      Vector<Vector> right = parts.get(j + 1).getRows();
      int rightWidth = parts.get(j + 1).getColumns().length;
      HashSet<Integer> matched = new HashSet<Integer>();
      Vector<Vector> result = new Vector<Vector>();
      for (Vector left : rows) {
        boolean any = false;
        for (int r = 0; r < right.size(); r++) {
          Vector<Object> row = new Vector<Object>(left);
          row.addAll(right.get(r));
          ListResultReader reader = new ListResultReader(java.util.Collections.singletonList(row));
          reader.next();
          if (clause.getCondition() == null || test(clause.getCondition(), reader, joined)) {
            result.add(row);
            matched.add(Integer.valueOf(r));
            any = true;
          }
        }
        if (!any && (type == JoinType.LEFT || type == JoinType.FULL)) {
          Vector<Object> row = new Vector<Object>(left);
          row.setSize(width + rightWidth);
          result.add(row);
        }
      }
      for (int r = 0; r < right.size() && (type == JoinType.RIGHT || type == JoinType.FULL); r++) {
        if (!matched.contains(Integer.valueOf(r))) {
          Vector<Object> row = new Vector<Object>();
          row.setSize(width);
          row.addAll(right.get(r));
          result.add(row);
        }
      }
      rows = result;
      width += rightWidth;
    }
    Vector<Vector> projected = new Vector<Vector>();
    for (Vector row : rows) {
      Vector<Object> values = new Vector<Object>();
      for (Object column : sent.getColumns()) {
        int i = indexOf(joined, column);
        values.add(i < 0 ? null : row.get(i));
      }
      projected.add(values);
    }
    return new QueryResult(null, projected);
  }

  /**
   * The statement's result from the rows the sent SELECT returned; columns are the statement's
   * own.
   */
  QueryResult evaluate(QueryResult fetched, ColumnInfo[] columns) throws Exception {
    Vector<Vector> rows = filter(fetched.getRows(), where, sent.getColumns());
    if (aggregate) {
      rows = group(rows, sent.getColumns());
      if (statement.getHaving() != null) {
        Vector<BaseComponent> having = new Vector<BaseComponent>();
        having.add(statement.getHaving());
        rows = filter(rows, having, items);
      }
    }
    if (sort) {
      sort(rows, aggregate ? items : sent.getColumns());
    }
    Vector<Vector> shown = new Vector<Vector>();
    ListResultReader reader = new ListResultReader(rows);
    while (reader.next()) {
      Vector<Object> values = new Vector<Object>();
      for (Object item : statement.getColumns()) {
        values.add(operand((BaseComponent) item, aggregate ? statement.getColumns() : sent.getColumns()).evaluate(context, reader));
      }
      shown.add(values);
    }
    if (statement.isDistinct()) {
      shown = distinct(shown);
    }
    int from = Math.min(Math.max(statement.getOffset(), 0), shown.size());
    int to = statement.getLimit() < 0 ? shown.size() : Math.min(shown.size(), from + statement.getLimit());
    return new QueryResult(columns, new Vector<Vector>(shown.subList(from, to)));
  }

  /** Moves the conjuncts of the WHERE that hold a local term to where; the rest is sent. */
  private BaseComponent split(BaseComponent c, Vector<Object> terms) {
    if (terms.contains(c)) {
      where.add(c);
      return null;
    }
    if (c instanceof AndOrCondition && ((AndOrCondition) c).getOperator() == LogicalOp.And) {
      BaseComponent left = split(((AndOrCondition) c).getLeft(), terms);
      BaseComponent right = split(((AndOrCondition) c).getRight(), terms);
      return left == null ? right : right == null ? left : new AndOrCondition(left, LogicalOp.And, right);
    }
    if (holds(c, terms)) {
      where.add(c);
      return null;
    }
    return c;
  }

  private static boolean holds(BaseComponent c, Vector<Object> terms) {
    for (Object term : terms) {
      if (term == c) {
        return true;
      }
    }
    if (c instanceof AndOrCondition) {
      return holds(((AndOrCondition) c).getLeft(), terms) || holds(((AndOrCondition) c).getRight(), terms);
    }
    return c instanceof NegatedCriteria && holds(((NegatedCriteria) c).getOperand(), terms);
  }

  /**
   * Adds a column, or the columns a function takes, to those the sent SELECT reads, unless it
   * reads them already.
   */
  private void need(Object column) {
    for (Object c : columnsOf((BaseComponent) column, new Vector<Object>())) {
      if (indexOf(sent.getColumns(), c) < 0) {
        sent.getColumns().add(c);
      }
    }
  }

  /** Adds the columns a condition names to list. */
  private static Vector<Object> columnsOf(BaseComponent c, Vector<Object> list) {
    return columnsOf(c, list, false);
  }

  /** Adds the columns a condition names to list, or (aggregates) the aggregates it holds that list does not. */
  private static Vector<Object> columnsOf(BaseComponent c, Vector<Object> list, boolean aggregates) {
    if (aggregates && isAggregate(c)) {
      if (indexOf(list, c) < 0) {
        list.add(c);
      }
    } else if (c instanceof AndOrCondition) {
      columnsOf(((AndOrCondition) c).getLeft(), list, aggregates);
      columnsOf(((AndOrCondition) c).getRight(), list, aggregates);
    } else if (c instanceof NegatedCriteria) {
      columnsOf(((NegatedCriteria) c).getOperand(), list, aggregates);
    } else if (c instanceof ComparisonCriteria) {
      columnsOf(((ComparisonCriteria) c).getLeft(), list, aggregates);
      columnsOf(((ComparisonCriteria) c).getRight(), list, aggregates);
    } else if (c instanceof ValueList) {
      for (BaseComponent value : ((ValueList) c).getValues()) {
        columnsOf(value, list, aggregates);
      }
    } else if (c instanceof FunctionField) {
      for (Object argument : ((FunctionField) c).getArguments()) {
        columnsOf((BaseComponent) argument, list, aggregates);
      }
    } else if (c instanceof ColumnRef && !aggregates) {
      list.add(c);
    }
    return list;
  }

  private static boolean isAggregate(Object item) {
    return item instanceof FunctionField && new FunctionCall(((FunctionField) item).getName(), null, null).isAggregate();
  }

  static boolean hasAggregate(List items) {
    for (Object item : items) {
      if (isAggregate(item)) {
        return true;
      }
    }
    return false;
  }

  /** The place of a select item, a column or an aggregate among columns; -1 when it is not there. */
  private static int indexOf(List columns, Object c) {
    for (int i = 0; i < columns.size(); i++) {
      if (columns.get(i) == c) {
        return i;
      }
    }
    for (int i = 0; i < columns.size(); i++) {
      Object item = columns.get(i);
      if (c instanceof ColumnRef && item instanceof ColumnRef && sameOwner((ColumnRef) c, (ColumnRef) item)
          && ((ColumnRef) c).getQualifiedName().equalsIgnoreCase(((ColumnRef) item).getQualifiedName())
          || c instanceof FunctionField && item instanceof FunctionField
          && ColumnAttributes.functionKey((FunctionField) c).equalsIgnoreCase(ColumnAttributes.functionKey((FunctionField) item))) {
        return i;
      }
    }
    return -1;
  }

  /** Columns of one table, or a column whose table is not named. */
  private static boolean sameOwner(ColumnRef a, ColumnRef b) {
    return a.getOwner() == null || b.getOwner() == null || a.getOwner() == b.getOwner();
  }

  /**
   * A column's value on the reader's row, the value of a constant, or that of a function
   * FunctionRegistry computes by name on the values of its arguments.
   */
  private Operand operand(BaseComponent c, final List columns) {
    if (c instanceof Operand) {
      return (Operand) c;
    }
    final int index = indexOf(columns, c);
    final FunctionField call = c instanceof FunctionField && index < 0 && !isAggregate(c) ? (FunctionField) c : null;
    return new Operand() {
      public int getKind() {
        return java.sql.Types.OTHER;
      }

      public int getNumber(int def) {
        return def;
      }

      public Object evaluate(QueryContext context, ResultSetReader2 reader) throws Exception {
        if (call == null) {
          return index < 0 ? null : reader.getObject(index);
        }
        Object[] args = new Object[call.getArguments().size()];
        for (int i = 0; i < args.length; i++) {
          args[i] = operand((BaseComponent) call.getArguments().get(i), columns).evaluate(context, reader);
        }
        return FunctionRegistry.evaluate(LocalEvaluation.this, call.getName(), args);
      }
    };
  }

  /** The rows on which every condition holds. */
  private Vector<Vector> filter(Vector<Vector> rows, Vector<BaseComponent> conditions, List columns) throws Exception {
    if (conditions.isEmpty()) {
      return rows;
    }
    Vector<Vector> kept = new Vector<Vector>();
    ListResultReader reader = new ListResultReader(rows);
    for (int i = 0; reader.next(); i++) {
      boolean holds = true;
      for (BaseComponent c : conditions) {
        holds = holds && test(c, reader, columns);
      }
      if (holds) {
        kept.add(rows.get(i));
      }
    }
    return kept;
  }

  private boolean test(BaseComponent c, ResultSetReader2 row, List columns) throws Exception {
    if (c instanceof AndOrCondition) {
      AndOrCondition both = (AndOrCondition) c;
      boolean left = test(both.getLeft(), row, columns);
      return both.getOperator() == LogicalOp.And ? left && test(both.getRight(), row, columns)
          : left || test(both.getRight(), row, columns);
    }
    if (c instanceof NegatedCriteria) {
      return !test(((NegatedCriteria) c).getOperand(), row, columns);
    }
    ComparisonCriteria criteria = (ComparisonCriteria) c;
    if (criteria.getRight() instanceof SubqueryExpression) {
      throw new ApiException("QueryException", (Object) ("A sub-select in " + criteria.getLeftName() + " " + criteria.getOperatorSymbol() + " (SELECT ...) is not evaluated by the driver."));
    }
    Operand left = operand(criteria.getLeft(), columns);
    ComparisonCondition condition;
    if (criteria.getRight() instanceof ValueList) {
      List<Operand> values = new Vector<Operand>();
      for (BaseComponent value : ((ValueList) criteria.getRight()).getValues()) {
        values.add(operand(value, columns));
      }
      condition = new ComparisonCondition(left, criteria.getOperator(), values);
    } else {
      condition = new ComparisonCondition(left, criteria.getOperator(), operand(criteria.getRight(), columns));
    }
    return Boolean.TRUE.equals(condition.evaluate(context, row));
  }

  /**
   * One row per group of rows with the same GROUP BY values (one group for all rows when there is
   * no GROUP BY), holding the items: the aggregates over the group, the other
   * items (functions too) computed on its first row.
   */
  private Vector<Vector> group(Vector<Vector> rows, List columns) throws Exception {
    GroupCollector keys = new GroupCollector();
    ListResultReader rowReader = new ListResultReader(rows);
    while (rowReader.next()) {
      for (Object item : statement.getGroupBy()) {
        Object key = operand((BaseComponent) item, columns).evaluate(context, rowReader);
        keys.addItem(key == null ? null : key.toString());
      }
      keys.endGroup();
    }
    SessionHandler[] handlers = new SessionHandler[items.size()];
    for (int i = 0; i < handlers.length; i++) {
      if (isAggregate(items.get(i))) {
        FunctionField function = (FunctionField) items.get(i);
        String name = function.getName();
        Object argument = function.getArguments().isEmpty() ? null : function.getArguments().get(0);
        if (argument instanceof FunctionField) {
          name = "COUNT_DISTINCT";
          argument = ((FunctionField) argument).getArguments().get(0);
        }
        handlers[i] = new AggregateHandler(name, argument == null || argument instanceof CountAllMarker ? null
            : operand((BaseComponent) argument, columns));
      }
    }
    LinkedHashMap<Vector, HandlerContext> groups = new LinkedHashMap<Vector, HandlerContext>();
    LinkedHashMap<Vector, Vector> first = new LinkedHashMap<Vector, Vector>();
    if (statement.getGroupBy().isEmpty()) {
      groups.put(null, new HandlerContext(context));
    }
    ListResultReader reader = new ListResultReader(rows);
    for (int r = 0; reader.next(); r++) {
      Vector key = keys.getGroups().get(r);
      if (!groups.containsKey(key)) {
        groups.put(key, new HandlerContext(context));
      }
      if (!first.containsKey(key)) {
        first.put(key, rows.get(r));
      }
      for (SessionHandler handler : handlers) {
        if (handler != null) {
          handler.process(groups.get(key), reader);
        }
      }
    }
    Vector<Vector> result = new Vector<Vector>();
    for (Vector key : groups.keySet()) {
      Vector row = first.get(key);
      ListResultReader firstRow = new ListResultReader(row == null ? new Vector<Vector>() : Collections.singletonList(row));
      boolean any = firstRow.next();
      Vector<Object> values = new Vector<Object>();
      for (int i = 0; i < handlers.length; i++) {
        values.add(handlers[i] != null ? handlers[i].getResult(groups.get(key)).getValue()
            : any ? operand((BaseComponent) items.get(i), columns).evaluate(context, firstRow) : null);
      }
      result.add(values);
    }
    return result;
  }

  /** Sorts rows by the values the ORDER BY items take on each of them. */
  private void sort(Vector<Vector> rows, List columns) throws Exception {
    final ValueComparator comparator = context.getComparator();
    final IdentityHashMap<Vector, Object[]> keys = new IdentityHashMap<Vector, Object[]>();
    ListResultReader reader = new ListResultReader(rows);
    for (int r = 0; reader.next(); r++) {
      Object[] key = new Object[statement.getOrderBy().size()];
      for (int i = 0; i < key.length; i++) {
        TableReference field = statement.getOrderBy().get(i).getField();
        key[i] = operand(field, columns).evaluate(context, reader);
        if (isAggregate(field) && key[i] instanceof String) {
          // the service sends the values of its aggregates as text: numbers and dates sort as such
          key[i] = typed((String) key[i]);
        }
      }
      keys.put(rows.get(r), key);
    }
    Collections.sort(rows, new Comparator<Vector>() {
      public int compare(Vector a, Vector b) {
        for (int i = 0; i < keys.get(a).length; i++) {
          OrderByItem item = statement.getOrderBy().get(i);
          Object x = keys.get(a)[i];
          Object y = keys.get(b)[i];
          boolean desc = item.getDirection() == SortDirection.Desc;
          boolean nullsFirst = item.hasNullOrdering() ? item.nullsFirst() : !desc;
          int c = x == null || y == null ? (x == y ? 0 : (x == null) == nullsFirst ? -1 : 1)
              : desc ? comparator.compare(y, x) : comparator.compare(x, y);
          if (c != 0) {
            return c;
          }
        }
        return 0;
      }
    });
  }

  /** A text as the number, else as the date and time, it reads as; else the text. */
  private static Object typed(String text) {
    for (int type : new int[] {java.sql.Types.DECIMAL, java.sql.Types.TIMESTAMP}) {
      try {
        return new ColumnConverter().convert(text, type, -1);
      } catch (RuntimeException e) {
        // not of this type
      }
    }
    return text;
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
