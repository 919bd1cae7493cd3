package AlmeVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A function in a SOQL select list, such as COUNT(Id) or CALENDAR_YEAR(CreatedDate), with the
 * field paths it takes and its alias.
 */
public class FunctionCall {
  private static final String[] AGGREGATES = {"AVG", "COUNT", "COUNT_DISTINCT", "MIN", "MAX", "SUM"};
  public String name;
  public List<FieldReference> arguments;
  public String alias;

  public FunctionCall(String name, ArrayList<FieldReference> arguments, String alias) {
    this.name = name;
    this.arguments = arguments;
    this.alias = alias;
  }

  public boolean isAggregate() {
    return PlatformUtils.indexOf(AGGREGATES, name.toUpperCase()) >= 0;
  }

  /** COUNT() without a field: the result is the row count alone. */
  public boolean isCount() {
    return name.equalsIgnoreCase("COUNT") && arguments.isEmpty();
  }

  /**
   * The type name of the result: counts and date parts are int, AVG is double, FORMAT and TOLABEL
   * give text; MIN, MAX, SUM and the rest keep the type of the field they take.
   */
  public String resolveType(SoqlSelect select, HashMap<String, ObjectSchema> schemas) {
    String type = resultType(name, arguments.isEmpty());
    if (type != null) {
      return type;
    }
    FieldReference f = arguments.get(0);
    ObjectSchema s = select.resolveField(f, schemas, new StringBuilder());
    String t = s == null ? null : s.fieldTypes.get(f.getName().toLowerCase());
    return t == null ? "string" : t;
  }

  /** The result type name that a function's name decides (see resolveType); null where the argument's type holds. */
  static String resultType(String name, boolean noArguments) {
    String n = name.toUpperCase();
    if (n.startsWith("COUNT") || n.startsWith("CALENDAR_") || n.startsWith("DAY_") || n.startsWith("FISCAL_")
        || n.startsWith("WEEK_") || n.equals("HOUR_IN_DAY")) {
      return "int";
    }
    if (n.equals("AVG")) {
      return "double";
    }
    return n.equals("FORMAT") || n.equals("TOLABEL") || noArguments ? "string" : null;
  }
}
