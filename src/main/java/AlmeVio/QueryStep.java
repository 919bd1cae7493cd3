package AlmeVio;

/**
 * A step of a local query's chain: the step after it, and the rows it gives of a result built for
 * a statement.
 */
interface QueryStep {
  QueryStep getNext();

  /** At most rowCount rows (all when negative) of a result built for the statement whose signature is key. */
  ResultSetReader2 fetch(Object result, Object key, int rowCount) throws Exception;
}
