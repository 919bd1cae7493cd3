package AlmeVio;

/**
 * An ApiException for a request the driver refuses before it is sent: bad input, an unsupported
 * statement, or a file it cannot write. Its code is empty.
 */
public class ValidationException extends ApiException {
    public ValidationException(Object message) {
        super("", message);
    }

    public ValidationException(Exception cause) {
        super("", cause.getMessage(), cause);
    }
}
