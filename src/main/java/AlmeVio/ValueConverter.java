package AlmeVio;

public interface ValueConverter {

    int toInt(String value);

    long toLong(String value);

    /**
     * Both narrow conversions return int, so callers receive the short or byte value widened
     * rather than as a short or byte.
     */
    int toShort(String value);

    int toByte(String value);

    /** A number from a value, the default for null; text that is no number is an error. */
    static double toDouble(Object value, float defaultValue) throws ApiException {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new ApiException("Convert", "The value '" + value + "' is not a number.");
        }
    }
}
