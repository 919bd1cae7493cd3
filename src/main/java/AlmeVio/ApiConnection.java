package AlmeVio;

/**
 * Read access to the connection's properties; ConnectionInfo is the connection.
 */
public interface ApiConnection {
    /**
     * The property of that name (ignoring case) as given, or null.
     */
    String get(String name);
}
