package AlmeVio;

import java.util.TimerTask;

/**
 * Evicts the connection's cache entries that are older than its cache timeout.
 */
public class CacheCleanupTask extends TimerTask {

  private final AbstractConnection connection;

  public CacheCleanupTask(AbstractConnection connection) {
    this.connection = connection;
  }

  public void run() {
    connection.evictStaleEntries();
  }
}
