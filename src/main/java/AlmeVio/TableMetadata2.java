package AlmeVio;

/**
 * A table a SELECT reads, as the select rewriters track it: its reference in the query.
 */
public class TableMetadata2 {
  public final TableRef table;

  public TableMetadata2(TableRef table) {
    this.table = table;
  }

  public String getName() {
    return table.getName();
  }

  public String getAlias() {
    return table.getAlias();
  }
}
