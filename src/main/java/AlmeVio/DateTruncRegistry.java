package AlmeVio;

import java.util.Hashtable;

/**
 * The date functions the service evaluates, by upper-case name; AggregateFunctions registers them.
 */
public class DateTruncRegistry {
    private static final Hashtable<String, DateTruncUnit> units = new Hashtable<String, DateTruncUnit>();

    public static void register(DateTruncUnit unit) {
        units.put(unit.getName().toUpperCase(), unit);
    }
}
