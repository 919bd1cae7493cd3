package AlmeVio;

/**
 * Turns the values a SQL function is given into the types it works on. A null value gives the
 * default; a value that can't be turned into the type is an error.
 */
public class Convert {
    public static String asString(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof java.util.Date) {
            return new DateValue2(((java.util.Date) value).getTime()).toString();
        }
        return value.toString();
    }

    public static int toInt(Object value, int defaultValue) throws ApiException {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new ApiException("Convert", "The value '" + value + "' is not an integer.");
        }
    }

    public static int toInteger(Object value, int defaultValue) throws ApiException {
        return toInt(value, defaultValue);
    }

    /** A date of its own, so that changing it leaves the value given unchanged. */
    public static DateValue2 toDate(Object value, DateValue2 defaultValue) throws ApiException {
        if (value == null) {
            return defaultValue;
        }
        return value instanceof DateValue2 ? DateValue2.of(((DateValue2) value).getTime()) : DateValue2.of(value);
    }
}
