package AlmeVio;

/**
 * An error met while rows were read from a RowSource; ResultCollector keeps them in the order met.
 */
public class RowError extends ApiException {
    public RowError(String message, Exception cause) {
        super("", message, cause);
    }
}
