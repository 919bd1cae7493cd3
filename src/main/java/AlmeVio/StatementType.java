package AlmeVio;

/**
 * Kind of a parsed statement, as SelectStatement.getStatementType gives it. GRANT, SHOW, SET and
 * the other statements that StatementInfo classifies on their own are UNKNOWN here.
 */
public enum StatementType {
  SELECT,
  INSERT,
  UPDATE,
  DELETE,
  UPSERT,
  EXEC,
  GETDELETED,
  CHECKCACHE,
  CREATE,
  ALTER,
  DROP,
  UNKNOWN;
}
