package AlmeVio;

/**
 * Another name for ErrorFactory, as the SQL functions call it.
 */
public class FunctionException extends ErrorFactory {
    /** The template translated as Messages does. */
    public static String localize(String template) {
        return format(template);
    }
}
