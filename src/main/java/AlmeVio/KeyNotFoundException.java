package AlmeVio;

/**
 * The record a statement names by its key does not exist. A paged result gives an empty page for
 * it unless ThrowsKeyNotFound is set.
 */
public class KeyNotFoundException extends ApiException {
    public KeyNotFoundException(String message) {
        super("KeyNotFound", message);
    }
}
