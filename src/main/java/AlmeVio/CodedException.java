package AlmeVio;

/**
 * An error with a numeric code, raised by the stream readers and the key decoders.
 */
public class CodedException extends RuntimeException {
    private final int code;

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message of an exception, or its class name when it has none.
     */
    public static String describe(Exception e) {
        String message = e.getMessage();
        return message == null || message.length() == 0 ? e.getClass().getName() : message;
    }
}
