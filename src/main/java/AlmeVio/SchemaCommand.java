package AlmeVio;

/**
 * A statement on the information schema, which the driver answers itself instead of the service.
 */
abstract class SchemaCommand {
  protected QueryItem statement;

  public ResultSetReader2 execute(QueryItem statement) throws Exception {
    this.statement = statement;
    return executeQuery();
  }

  protected abstract ResultSetReader2 executeQuery() throws Exception;
}
