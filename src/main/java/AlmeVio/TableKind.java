package AlmeVio;

/**
 * The kind of a table reference of a statement: a plain table, a nested join or nested query
 * under an alias, or a table of a join.
 */
public enum TableKind {
  SimpleTable,
  NestedJoin,
  NestedQuery,
  JoinPart;
}
