package AlmeVio;

import java.io.IOException;

/**
 * An I/O error with a numeric code, raised by the stream readers.
 */
public class CodedException extends IOException {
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
