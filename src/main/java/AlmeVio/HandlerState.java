package AlmeVio;

import java.math.BigDecimal;
import java.util.HashSet;

/**
 * What an aggregate has seen of a group: the count of values that are not null (or of rows, for
 * COUNT(*)), their sum, least and greatest, and the distinct ones.
 */
public class HandlerState {
  private int count;
  private BigDecimal sum;
  private Object min;
  private Object max;
  private final HashSet<String> distinct = new HashSet<String>();

  public void add(Object value, boolean rowCount) {
    if (value == null && !rowCount) {
      return;
    }
    count++;
    if (value == null) {
      return;
    }
    ValueComparator comparator = new ValueComparator();
    if (min == null || comparator.compare(value, min) < 0) min = value;
    if (max == null || comparator.compare(value, max) > 0) max = value;
    distinct.add(value.toString().toLowerCase());
    try {
      BigDecimal number = new BigDecimal(value.toString());
      sum = sum == null ? number : sum.add(number);
    } catch (NumberFormatException e) {
      // text and dates have no sum
    }
  }

  /** The value of an aggregate (COUNT, COUNT_DISTINCT, SUM, AVG, MIN, MAX) over the group. */
  public Object result(String function) {
    switch (function.toUpperCase()) {
      case "COUNT":
        return Integer.valueOf(count);
      case "COUNT_DISTINCT":
        return Integer.valueOf(distinct.size());
      case "SUM":
        return sum;
      case "AVG":
        return sum == null ? null : Double.valueOf(sum.doubleValue() / count);
      case "MIN":
        return min;
      default:
        return max;
    }
  }
}
