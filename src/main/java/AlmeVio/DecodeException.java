package AlmeVio;

/**
 * An error with a numeric code raised while decoding or encoding data (codecs, compression,
 * transports). Wrapped I/O errors keep their cause.
 */
public class DecodeException extends RuntimeException {
    private final int code;

    public DecodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DecodeException(String message) {
        this(0, message);
    }

    public DecodeException(Exception cause) {
        super(CodedException.describe(cause), cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }

    public static String describe(Exception e) {
        return CodedException.describe(e);
    }

    public static String messageOf(Exception e) {
        return CodedException.describe(e);
    }
}
