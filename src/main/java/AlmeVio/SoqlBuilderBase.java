package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * The names under which the query handlers and the push-down planner reach SoqlBuilder, and the
 * planner's state (unresolved sort or join after building the FROM part).
 */
public abstract class SoqlBuilderBase {
  /** The columns an UPDATE sets to NULL, comma-separated. */
  public String getNullColumns(ColumnOwner statement) { return assignedColumns(statement, true); }

  /** The columns an UPDATE sets to the empty text '', comma-separated. */
  public String getClearedColumns(ColumnOwner statement) { return assignedColumns(statement, false); }

  private static String assignedColumns(ColumnOwner statement, boolean nulls) {
    StringBuilder names = new StringBuilder();
    for (ColumnRef column : statement.getColumns()) {
      BaseComponent value = column.getValueExpression();
      if (nulls ? value != null && value.isConstant() && value.getValue().getValueType() == ValueType.NULL : column.hasEmptyValue()) {
        names.append(names.length() > 0 ? "," : "").append(column.getColumnName());
      }
    }
    return names.toString();
  }

  private boolean unresolvedSort;
  private boolean unresolvedJoin;
  private boolean translateRelational;
  private boolean aggregateCompoundFields;
  private int committedTerms;

  public abstract String buildSelect() throws ApiException;
  public abstract String buildWhere() throws ApiException;
  public abstract String buildOrderBy() throws ApiException;
  public abstract String buildGroupBy() throws ApiException;
  public abstract String buildHaving() throws ApiException;
  public abstract String buildFieldValues() throws ApiException;
  public abstract String buildUpdateFields() throws ApiException;
  public abstract String getFilterScope();
  public abstract boolean isInnerJoin() throws ApiException;
  public abstract boolean isInnerOnlyJoin() throws ApiException;
  public abstract boolean isBinaryMode();
  public abstract void setBinaryMode(boolean value);
  public abstract void setConvertCurrency(boolean value);
  public abstract void setMapFieldNames(boolean value);
  public abstract void setDescribe(FieldTable value);
  public abstract ArrayList<Object> getUnsupportedCriteria();
  public abstract String resolveTableName(String tableName);
  public abstract void appendOrderField(OrderByItem item, StringBuilder sql, String tableName) throws ApiException;
  public abstract void appendGroupField(StringBuilder sql, BaseComponent column, TypeResolver types) throws ApiException;
  public abstract void appendAggregate(Logger parent, FunctionField function, StringBuffer sql, boolean joined) throws ApiException;

  public String getSelectList() throws ApiException { return buildSelect(); }
  public String getWhere() throws ApiException { return buildWhere(); }
  public String getOrderBy() throws ApiException { return buildOrderBy(); }
  public String getGroupBy() throws ApiException { return buildGroupBy(); }
  public String getHaving() throws ApiException { return buildHaving(); }
  public String getAliasMap() throws ApiException { return buildFieldValues(); }
  public String getJoinTables() throws ApiException { return buildUpdateFields(); }
  public String getScope() { return getFilterScope(); }
  public Object prepareWhere() throws ApiException { return buildWhere(); }
  public Object prepareHaving() throws ApiException { return buildHaving(); }
  public List<Object> getUnsupportedTerms() { return getUnsupportedCriteria(); }
  public void setFieldTable(FieldTable table) { setDescribe(table); }
  public void setFetchBase64(boolean fetch) { setBinaryMode(!fetch); }
  public void setAlwaysConvertCurrency(boolean convert) { setConvertCurrency(convert); }
  public void setStripCustomSuffix(Object strip) { setMapFieldNames(Boolean.TRUE.equals(strip)); }

  /** A join where the parent's rows need a matching child row (child sub-select, INNER JOIN). */
  public boolean isParentToChildInnerJoin() throws ApiException { return isInnerJoin(); }

  /** An INNER JOIN to a parent relationship. */
  public boolean isChildToParentInnerJoin() throws ApiException { return isInnerOnlyJoin(); }

  /** Binary columns are left out of the select list; their places then read empty. */
  public boolean usesDummyFields() { return isBinaryMode(); }

  /** The indexes of the select items left out as binary columns. */
  public ArrayList getDummyFields() {
    ArrayList<Integer> list = ((SoqlBuilder) this).getBinaryColumnIndexes();
    return list == null ? new ArrayList() : list;
  }

  public void appendOrderBy(OrderByItem item, StringBuilder sql, Object tableName) throws ApiException {
    appendOrderField(item, sql, (String) tableName);
  }

  public void appendGroupBy(StringBuilder sql, BaseComponent value, FieldTypeResolver types) throws ApiException {
    appendGroupField(sql, value, types);
  }

  public void appendFunction(QueryTarget parent, FunctionField function, StringBuffer sql, boolean joined) throws ApiException {
    appendAggregate(parent, function, sql, joined);
  }

  /**
   * The FROM object of the query, or "*" when the service cannot take it (the driver's own
   * relational tables, or a select the builder cannot translate). Notes whether the terms given up
   * since the last commitJoin include a join or an ORDER BY item.
   */
  public String buildFrom(SchemaNamespace namespace, QueryTarget query) {
    if (translateRelational) {
      return "*";
    }
    try {
      buildSelect();
    } catch (ApiException e) {
      return "*";
    }
    List<Object> terms = getUnsupportedCriteria();
    for (int i = committedTerms; i < terms.size(); i++) {
      unresolvedJoin |= terms.get(i) instanceof JoinClause;
      unresolvedSort |= terms.get(i) instanceof OrderByItem;
    }
    return resolveTableName(query.getTableName());
  }

  public boolean hasUnresolvedSort() { return unresolvedSort; }
  public boolean hasUnresolvedJoin() { return unresolvedJoin; }

  public void clearFlags() {
    unresolvedSort = false;
    unresolvedJoin = false;
  }

  /** Terms given up so far belong to the joins already planned. */
  public void commitJoin() {
    committedTerms = getUnsupportedCriteria().size();
  }

  /** The driver's relational tables (picklist values, relationships, formulas) join locally. */
  public void setTranslateRelational(boolean value) { translateRelational = value; }

  public void setAggregateCompoundFields(boolean value) { aggregateCompoundFields = value; }

  public boolean isAggregateCompoundFields() { return aggregateCompoundFields; }
}
