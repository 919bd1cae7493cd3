package AlmeVio;

/**
 * The connection as its result sets see it; ConnectionInfo is the connection.
 */
public interface DataSession {
}
