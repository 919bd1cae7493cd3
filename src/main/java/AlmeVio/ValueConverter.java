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

}
