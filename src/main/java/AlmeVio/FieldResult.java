package AlmeVio;

/**
 * What a function of the select list is: an aggregate, a grouping function (a date unit such as
 * CALENDAR_YEAR), or neither; for an aggregate the driver evaluated, also its value.
 */
public class FieldResult {
  private final boolean aggregated;
  private final boolean grouped;
  private Object value;

  public FieldResult(boolean aggregated, boolean grouped) {
    this.aggregated = aggregated;
    this.grouped = grouped;
  }

  public FieldResult(Object value) {
    this(true, false);
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public boolean isAggregated() {
    return aggregated;
  }

  public boolean isGrouped() {
    return grouped;
  }
}
