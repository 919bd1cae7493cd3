package AlmeVio;

/**
 * The service refused a query because it lacks a filter on some columns; names those columns.
 */
public class QueryValidationException extends ApiException {
  private final String[] columns;

  public QueryValidationException(String code, String[] columns) {
    super(code, "The query must filter on: " + String.join(", ", columns) + ".");
    this.columns = columns;
  }

  public String[] getColumns() {
    return columns;
  }
}
