package AlmeVio;

/**
 * A node the driver evaluates on the rows the service returned: a condition or an aggregate. An
 * aggregate (isAvailable) keeps a HandlerState per group in the group's HandlerContext:
 * createState makes it, process adds the current row to it and getResult gives its value.
 */
public interface SessionHandler {
  Object evaluate(QueryContext context, ResultSetReader2 reader) throws Exception;

  DataType getDataType(QueryContext context) throws Exception;

  boolean isAvailable() throws Exception;

  HandlerState createState(HandlerContext context) throws Exception;

  Object process(HandlerContext context, ResultSetReader2 reader) throws Exception;

  FieldResult getResult(HandlerContext context) throws Exception;
}
