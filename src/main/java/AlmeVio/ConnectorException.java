package AlmeVio;

/**
 * An ApiException raised while talking to the service or reading its answers.
 */
public class ConnectorException extends ApiException {
    public ConnectorException(String code, String message) {
        super(code, message);
    }

    public ConnectorException(String code, Object message, Exception cause) {
        super(code, message, cause);
    }
}
