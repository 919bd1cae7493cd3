package AlmeVio;

/**
 * The service answered that what was asked for does not exist (HTTP 404).
 */
public class NotFoundException extends ApiException {
    public NotFoundException(String message) {
        super("404", message);
    }
}
