package AlmeVio;

/**
 * Tells what the functions of a statement are, for the GROUP BY checks of SoqlBuilder.
 */
public class TypeResolver {
  private static final String[] AGGREGATES = {"AVG", "COUNT", "COUNT_DISTINCT", "MIN", "MAX", "SUM"};

  public FieldResult resolveType(FunctionField function) {
    String name = function.getName().toUpperCase();
    boolean aggregate = PlatformUtils.indexOf(AGGREGATES, name) >= 0;
    boolean grouping = PlatformUtils.indexOf(AggregateFunctions.dateTruncUnits, name) >= 0;
    // An aggregate over a grouping function, such as MAX(CALENDAR_YEAR(d)), is both.
    for (Object arg : function.getArguments()) {
      if (arg instanceof FunctionField) {
        grouping |= resolveType((FunctionField) arg).isGrouped();
      }
    }
    return new FieldResult(aggregate, grouping);
  }
}
