package AlmeVio;

/**
 * Hands the events of a connection's protocols back to the connection: cache entries added or
 * removed (for the cache-expiry timer) and warnings for its log.
 */
public class EventRelay {

  private final AbstractConnection connection;

  public EventRelay(AbstractConnection connection) {
    this.connection = connection;
  }

  public void onCacheEntry(String name, boolean removed) {
    connection.updateCacheEntry(name, removed);
  }

  public void onWarning(String message) {
    connection.logWarning(message);
  }
}
