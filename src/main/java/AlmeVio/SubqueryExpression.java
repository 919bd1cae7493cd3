package AlmeVio;

/** A parenthesised SELECT used as a value, as in x IN (SELECT ...). */
public class SubqueryExpression extends BaseComponent {
  private final SelectStatement query;

  public SubqueryExpression(SelectStatement query) {
    this.query = query;
  }

  public QueryStatement getQuery() {
    return query;
  }
}
