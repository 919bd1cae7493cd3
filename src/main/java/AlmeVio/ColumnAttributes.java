package AlmeVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helpers over the describe data of the CRM objects (tables, their columns and column
 * attributes) and over the conditions of a parsed statement.
 */
public class ColumnAttributes {

  /** The described columns of an object (a name, or a TableRef). */
  public static FieldTable describeTable(ConnectionInfo connection, Object table) throws ApiException {
    return DescribeHelper.getTable(connection, table instanceof TableRef ? ((TableRef) table).getName() : (String) table);
  }

  public static FieldTable getFieldTable(ConnectionInfo connection, Object catalog, Object schema, String table) throws ApiException {
    return describeTable(connection, table);
  }

  public static FieldTable getFieldTable(Object connection, Object table) throws ApiException {
    return describeTable((ConnectionInfo) connection, table);
  }

  /** The described columns of an object of the connection the operation runs on. */
  public static FieldTable getTable(Object context, Object table) throws ApiException {
    ConnectionInfo c = context instanceof ConnectionInfo ? (ConnectionInfo) context
        : (ConnectionInfo) ((RequestContext) context).getObject("connection");
    return describeTable(c, table);
  }

  public static ColumnInfo[] getColumns(ConnectionInfo connection, String table) throws ApiException {
    List<ColumnInfo> list = describeTable(connection, table).getColumns();
    return list.toArray(new ColumnInfo[list.size()]);
  }

  public static ColumnInfo[] getTableColumns(ConnectionInfo connection, String table) throws ApiException {
    return getColumns(connection, table);
  }

  /**
   * The columns of an object for relationship lookups; the first one also carries the object's
   * lists of child tables, their fields and relationship names.
   */
  public static ColumnInfo[] describeRelations(ConnectionInfo connection, String columns, String values, String table) throws ApiException {
    return getColumns(connection, table);
  }

  public static ColumnInfo[] getKeyColumns(ConnectionInfo connection, Object catalog, Object schema, Object table) throws ApiException {
    ArrayList<ColumnInfo> keys = new ArrayList<ColumnInfo>();
    for (ColumnInfo c : getColumns(connection, (String) table)) {
      if (c.isKey()) {
        keys.add(c);
      }
    }
    return keys.toArray(new ColumnInfo[keys.size()]);
  }

  public static ColumnInfo lookupColumn(String name, FieldTable table) {
    return table.getColumn(name);
  }

  /** The table's entry in the connection's table list, or null when there is none. */
  public static TableMetadata getTableMetadata(ConnectionInfo connection, Object catalog, Object schema, String table,
      boolean exact, boolean refresh) throws ApiException {
    TableMetadata[] tables = connection.getTables((String) catalog, (String) schema, table);
    return tables == null || tables.length == 0 ? null : tables[0];
  }

  public static TableMetadata getTableInfo(RequestContext context, String table) throws ApiException {
    return getTableInfo(context, table, false);
  }

  public static TableMetadata getTableInfo(RequestContext context, String table, boolean refresh) throws ApiException {
    return getTableMetadata((ConnectionInfo) context.getObject("connection"), null, null, table, true, refresh);
  }

  /**
   * The columns whose comparisons in a GETDELETED's WHERE give the bounds of its date range.
   */
  public static String[] getDateRange(ConnectionInfo connection, Object table, Object sessionId) {
    return new String[] {"SystemModstamp", "LastModifiedDate"};
  }

  /**
   * The alias a function of the select list has in SOQL: its name and arguments joined by "_",
   * letters and digits only (COUNT(Id) gives COUNT_Id, COUNT(*) gives COUNT_all).
   */
  public static String functionKey(FunctionField function) {
    StringBuilder b = new StringBuilder(function.getName());
    for (Object arg : function.getArguments()) {
      String n = arg instanceof CountAllMarker ? "all" : arg instanceof FunctionField ? functionKey((FunctionField) arg)
          : ((BaseComponent) arg).getColumnName();
      b.append('_').append(n == null ? "" : n);
    }
    return b.toString().replaceAll("[^A-Za-z0-9_]", "_").replaceAll("_+", "_").replaceAll("_$", "");
  }

  /**
   * Splits "column op value" (either side first) into the column and its value or values (an IN
   * list). False when the comparison has another form.
   */
  public static boolean extractComparison(ComparisonCriteria comparison, IdFilter column, IdFilter values,
      Object table, CompareOp op, String attribute) throws ApiException {
    BaseComponent l = comparison.getLeft(), r = comparison.getRight();
    if (l == null || r == null) {
      return false;
    }
    if (!(l instanceof TableReference)) {
      BaseComponent t = l;
      l = r;
      r = t;
    }
    if (!(l instanceof TableReference) || l instanceof FunctionField || !(r.isConstant())) {
      return false;
    }
    String name = l.getColumnName();
    ColumnInfo info = table instanceof FieldTable ? ((FieldTable) table).getColumn(name) : null;
    column.setColumn(info != null ? info : new ColumnInfo(name, java.sql.Types.VARCHAR, 0));
    if (r instanceof ValueList) {
      for (BaseComponent v : ((ValueList) r).getValues()) {
        values.addValue(v.getValue().asString(null));
      }
    } else {
      values.addValue(r.getValue().asString(null));
    }
    return true;
  }

  public static boolean matchesFilter(ComparisonCriteria comparison, IdFilter column, IdFilter values, FieldTable table,
      Object op, String attribute) throws ApiException {
    return extractComparison(comparison, column, values, table, (CompareOp) op, attribute);
  }

  public static boolean resolveFilter(ComparisonCriteria comparison, IdFilter column, IdFilter values, Object table,
      CompareOp op, Object attribute) throws ApiException {
    return extractComparison(comparison, column, values, table, op, (String) attribute);
  }

  /** The value an AND-joined condition gives the column with "column = value", or null. */
  public static String getValue(BaseComponent criteria, String column) {
    if (criteria instanceof AndOrCondition && ((AndOrCondition) criteria).getOperator() == LogicalOp.And) {
      String v = getValue(((AndOrCondition) criteria).getLeft(), column);
      return v != null ? v : getValue(((AndOrCondition) criteria).getRight(), column);
    }
    if (criteria instanceof ComparisonCriteria && ((ComparisonCriteria) criteria).getOperator() == CompareOp.EQUAL) {
      IdFilter c = new IdFilter(), v = new IdFilter();
      if (extractComparison((ComparisonCriteria) criteria, c, v, null, CompareOp.EQUAL, null)
          && column.equalsIgnoreCase(c.getColumnName())) {
        return v.getValue();
      }
    }
    return null;
  }

  public static String getTableName(BaseComponent criteria, String column) {
    return getValue(criteria, column);
  }

  /** Each value the condition gives the column (by = or IN, under AND), one by one. */
  public static void collectValues(BaseTask criteria, ArrayList<String> values, String column) {
    collectLimitedValues(criteria, values, column, 1);
  }

  /**
   * The values the condition gives the column (by = or IN, under AND), in groups of at most limit
   * values joined by commas.
   */
  public static void collectLimitedValues(BaseTask criteria, ArrayList<String> values, String column, int limit) {
    ArrayList<String> all = new ArrayList<String>();
    collect(criteria, all, column);
    for (int i = 0; i < all.size(); i += limit) {
      values.add(String.join(",", all.subList(i, Math.min(all.size(), i + limit))));
    }
  }

  private static void collect(BaseComponent criteria, ArrayList<String> values, String column) {
    if (criteria instanceof AndOrCondition && ((AndOrCondition) criteria).getOperator() == LogicalOp.And) {
      collect(((AndOrCondition) criteria).getLeft(), values, column);
      collect(((AndOrCondition) criteria).getRight(), values, column);
    } else if (criteria instanceof ComparisonCriteria) {
      CompareOp op = ((ComparisonCriteria) criteria).getOperator();
      IdFilter c = new IdFilter(), v = new IdFilter();
      if ((op == CompareOp.EQUAL || op == CompareOp.IN)
          && extractComparison((ComparisonCriteria) criteria, c, v, null, op, null) && column.equalsIgnoreCase(c.getColumnName())) {
        values.addAll(v.getValues());
      }
    }
  }

  /** The report API's name of a sort direction. */
  public static String sortOrderName(Object direction) {
    return direction == SortDirection.Desc ? "Desc" : "Asc";
  }

  public static String logicalOperatorName(AndOrCondition condition) {
    return condition.getOperator() == LogicalOp.Or ? "or" : "and";
  }

  /**
   * Names the paged read of one query on one connection, so that a later request for the next
   * page finds the batch that holds it.
   */
  public static String buildIteratorId(RequestContext context, DatabaseObject params) throws ApiException {
    Object connection = context.getObject("connection");
    Object query = context.getObject("query");
    String text = query instanceof SelectStatement ? ((SelectStatement) query).getText() : params.getValue("table");
    return Integer.toHexString(System.identityHashCode(connection)) + ":" + Integer.toHexString(String.valueOf(text).hashCode());
  }

  /** A query that asks for no rows (LIMIT 0) only wants the result's columns. */
  public static boolean isSchemaQuery(QueryItem item, ConnectionConfig config) {
    SelectStatement s = item == null ? null : item.getStatement();
    return s != null && s.getSelect() != null && s.getSelect().getLimit() == 0;
  }

  /** The type attributes of a column in a table script: xs:type, columnsize and, if set, precision and scale. */
  public static String typeAttributes(int sqlType, int size, int precision, int scale) {
    String s = " xs:type='" + TypeMapper.mapType(TypeMapper.getTypeName(sqlType).toLowerCase()) + "' columnsize='" + size + "'";
    return precision > 0 ? s + " precision='" + precision + "' scale='" + scale + "'" : s;
  }

  /**
   * The table script for an object: its columns with their types and other:* attributes, reading
   * through salesforceadoSelect.
   */
  public static String buildSchema(TableMetadata table, ColumnInfo[] columns, Object query, Object aliases, Object original,
      Object description, Object version, boolean view) {
    StringBuilder b = new StringBuilder("<api:script xmlns:api='http://script.example/ns?v1'>\n  <api:info title='")
        .append(table.getTableName()).append("' desc='").append(PlatformUtils.encodeValue(PlatformUtils.nullToDefault(table.getRemarks(), "")))
        .append("'>\n");
    for (ColumnInfo c : columns) {
      b.append("    <attr name='").append(PlatformUtils.encodeName(c.getName(), false, true)).append("'")
          .append(typeAttributes(c.getType(), c.getColumnSize(), c.getPrecision(), c.getScale()));
      if (c.isKey()) {
        b.append(" key='true'");
      }
      if (c.isReadOnly()) {
        b.append(" readonly='true'");
      }
      b.append("/>\n");
    }
    return b.append("  </api:info>\n\n  <api:script method=\"GET\">\n    <api:call op=\"salesforceadoSelect\">\n")
        .append("      <api:push />\n    </api:call>\n  </api:script>\n\n</api:script>").toString();
  }
}
