package AlmeVio;

/**
 * The clause of a query a term belongs to.
 */
public enum QueryClause {
  COLUMNS, Join, Where, Grouping, Having, OrderBy
}
