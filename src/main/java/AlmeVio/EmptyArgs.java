package AlmeVio;

/**
 * The current time stamp, for the functions that take no arguments and return it.
 */
public class EmptyArgs {
    /**
     * Now, as "yyyy-MM-dd HH:mm:ss.SSS" in the local zone; the value and parameters are not read.
     */
    public String run(String value, String[] params) {
        return DateValue2.now().format("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
