package AlmeVio;

/**
 * An aggregate of the select list (COUNT, COUNT_DISTINCT, SUM, AVG, MIN, MAX) evaluated by the
 * driver over each group of rows. COUNT(DISTINCT x) counts as COUNT_DISTINCT.
 */
class AggregateHandler extends AbstractSessionHandler implements ExtendedSessionHandler {
  private final String function;
  private final Operand argument;

  /** argument is null for COUNT(*). */
  AggregateHandler(String function, Operand argument) {
    this.function = function;
    this.argument = argument;
  }

  @Override
  public Object evaluate(QueryContext context, ResultSetReader2 reader) throws Exception {
    return argument == null ? null : argument.evaluate(context, reader);
  }

  @Override
  public DataType getDataType(QueryContext context) throws Exception {
    return null;
  }

  @Override
  public boolean isAvailable() throws Exception {
    return true;
  }

  @Override
  public HandlerState createState(HandlerContext context) throws Exception {
    return new HandlerState();
  }

  @Override
  public Object process(HandlerContext context, ResultSetReader2 reader) throws Exception {
    Object value = evaluate(context.getQueryContext(), reader);
    context.getState(this).add(value, argument == null);
    return value;
  }

  @Override
  public FieldResult getResult(HandlerContext context) throws Exception {
    return new FieldResult(context.getState(this).result(function));
  }
}
