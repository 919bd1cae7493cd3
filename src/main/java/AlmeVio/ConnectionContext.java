package AlmeVio;

/**
 * The connection's properties and the values the driver keeps on it, such as the captured login
 * session; ConnectionInfo is the connection.
 */
public interface ConnectionContext extends ApiConnection {
    void set(String name, String value);
}
