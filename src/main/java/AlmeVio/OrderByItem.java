package AlmeVio;

/** An ORDER BY item: expression, direction and optional NULLS FIRST / NULLS LAST. */
public class OrderByItem implements SortSpec {
  private final TableReference field;
  private final SortDirection direction;
  private final Boolean nullsFirst;

  public OrderByItem(TableReference field, SortDirection direction, Boolean nullsFirst) {
    this.field = field;
    this.direction = direction;
    this.nullsFirst = nullsFirst;
  }

  public TableReference getField() {
    return field;
  }

  public String getColumnName() {
    return field.getName();
  }

  public SortDirection getDirection() {
    return direction;
  }

  public boolean hasNullOrdering() {
    return nullsFirst != null;
  }

  public boolean nullsFirst() {
    return nullsFirst != null && nullsFirst.booleanValue();
  }
}
