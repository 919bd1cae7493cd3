package AlmeVio;

import java.util.Vector;

/**
 * The connections of one pool key: the idle ones, handed out again most recently released first,
 * and the count of all it has made. An idle connection older than the idle timeout is closed.
 */
public class ConnectionPool {

  private final String poolKey;
  private final long idleTimeout;
  private final int maxConnections;
  private final Vector<PooledConnection> idle = new Vector<PooledConnection>();
  private int total;

  public ConnectionPool(String poolKey, long idleTimeout, int maxConnections) {
    this.poolKey = poolKey;
    this.idleTimeout = idleTimeout;
    this.maxConnections = maxConnections;
  }

  /**
   * An idle connection, else a new empty one for the caller to open.
   */
  public synchronized PooledConnection take() throws ConnectorException {
    if (!idle.isEmpty()) {
      return idle.remove(idle.size() - 1);
    }
    if (total >= maxConnections) {
      throw new ConnectorException("PoolException", "The pool has no free connection: all " + maxConnections + " are in use.");
    }
    PooledConnection result = new PooledConnection(null, PoolManager.nextId());
    result.setPoolKey(poolKey);
    total++;
    return result;
  }

  /**
   * Takes back a connection in use; one given back already stays idle once.
   */
  public synchronized void release(PooledConnection connection) {
    if (connection.isInUse()) {
      connection.markIdle();
      idle.add(connection);
    }
  }

  public synchronized void discard(PooledConnection connection) {
    idle.remove(connection);
    connection.close();
    total--;
  }

  public synchronized void evictIdle() {
    long now = System.currentTimeMillis();
    for (int i = idle.size() - 1; i >= 0; i--) {
      if (now - idle.get(i).getReleasedAt() > idleTimeout) {
        discard(idle.get(i));
      }
    }
  }

  public synchronized int getIdleCount() {
    return idle.size();
  }

  public synchronized int getTotalCount() {
    return total;
  }
}
