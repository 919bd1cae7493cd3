package AlmeVio;

/**
 * A value in a condition or a function argument, as the literal functions read it.
 */
public interface Operand {
  /** The java.sql.Types code of the value (4 for an integer). */
  int getKind();

  /** The value as an int, or def when it is not a number. */
  int getNumber(int def);

  /** The value on the reader's current row. */
  Object evaluate(QueryContext context, ResultSetReader2 reader) throws Exception;
}
