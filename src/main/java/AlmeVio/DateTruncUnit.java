package AlmeVio;

/**
 * A date function the service evaluates (CALENDAR_MONTH, DAY_IN_WEEK, ...): its name, the
 * java.sql.Types code of its result, how many arguments it takes and whether it aggregates.
 */
public class DateTruncUnit {
    private final String name;
    private final int resultType;
    private final int minArgs;
    private final int maxArgs;
    private final boolean aggregate;

    public DateTruncUnit(String name, int resultType, int minArgs, int maxArgs, boolean aggregate) {
        this.name = name;
        this.resultType = resultType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.aggregate = aggregate;
    }

    public String getName() {
        return name;
    }
}
