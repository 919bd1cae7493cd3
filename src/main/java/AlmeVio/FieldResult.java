package AlmeVio;

/**
 * What a function of the select list is: an aggregate, a grouping function (a date unit such as
 * CALENDAR_YEAR), or neither.
 */
public class FieldResult {
  private final boolean aggregated;
  private final boolean grouped;

  public FieldResult(boolean aggregated, boolean grouped) {
    this.aggregated = aggregated;
    this.grouped = grouped;
  }

  public boolean isAggregated() {
    return aggregated;
  }

  public boolean isGrouped() {
    return grouped;
  }
}
