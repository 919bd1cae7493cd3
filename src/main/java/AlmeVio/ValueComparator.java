package AlmeVio;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Compares values of rows as the driver evaluates conditions and sorts: numbers by value (a text
 * against a number as a number), text without regard to case, other values in their own order;
 * null comes before any value and matches no comparison but IS NULL.
 */
public class ValueComparator implements Comparator<Object> {
  @Override
  public int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == b ? 0 : a == null ? -1 : 1;
    }
    if (a instanceof Number || b instanceof Number) {
      try {
        return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
      } catch (NumberFormatException e) {
        // not both numbers: compared as text
      }
    }
    if (a.getClass() == b.getClass() && a instanceof Comparable && !(a instanceof String)) {
      return ((Comparable) a).compareTo(b);
    }
    return a.toString().compareToIgnoreCase(b.toString());
  }

  public boolean matches(Object a, Object b, CompareOp op) {
    if (op == CompareOp.IS || op == CompareOp.IS_NOT) {
      return (a == null) == (op == CompareOp.IS);
    }
    if (a == null || b == null || op == CompareOp.FALSE) {
      return false;
    }
    if (op == CompareOp.LIKE) {
      return PatternMatcher.matches(a.toString(), b.toString().replace('%', '*').replace('_', '?'));
    }
    int c = compare(a, b);
    switch (op) {
      case EQUAL:
        return c == 0;
      case NOT_EQUAL:
        return c != 0;
      case LESS:
        return c < 0;
      case LESS_EQUAL:
        return c <= 0;
      case GREATER:
        return c > 0;
      default:
        return c >= 0;
    }
  }
}
