package AlmeVio;

/**
 * The errors the service reported for some rows of a call, gathered into one message.
 */
public class BatchException extends ConnectorException {
    public BatchException(String message) {
        super("BatchException", message);
    }
}
