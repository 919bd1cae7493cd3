package AlmeVio;

/**
 * Turns values into other types: text into numbers, and a value into the form its column takes
 * (convert, which leaves it as it is unless a converter says otherwise).
 */
public interface ValueConverter {

    default int toInt(String value) {
        return Integer.parseInt(value.trim());
    }

    default long toLong(String value) {
        return Long.parseLong(value.trim());
    }

    /**
     * Both narrow conversions return int, so callers receive the short or byte value widened
     * rather than as a short or byte.
     */
    default int toShort(String value) {
        return Short.parseShort(value.trim());
    }

    default int toByte(String value) {
        return Byte.parseByte(value.trim());
    }

    default Object convert(Object value, ColumnInfo column) throws Exception {
        return value;
    }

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
