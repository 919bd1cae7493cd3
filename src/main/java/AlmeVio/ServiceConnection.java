package AlmeVio;

/**
 * The connection a CallContext is made for; ConnectionInfo is the connection.
 */
public interface ServiceConnection extends ConnectionConfig {
}
