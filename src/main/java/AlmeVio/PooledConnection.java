package AlmeVio;

/**
 * A connection handed out by a ConnectionPool: the engine connection it holds (null until its
 * first user opens one), its id, the key of its pool and when it was last given back.
 */
public class PooledConnection {

  private Object connection;
  private final int id;
  private String poolKey;
  private boolean inUse;
  private long releasedAt = System.currentTimeMillis();

  public PooledConnection(Object connection, int id) {
    this.connection = connection;
    this.id = id;
  }

  public Object getConnection() {
    return connection;
  }

  public void setConnection(Object connection) {
    this.connection = connection;
  }

  /**
   * The key of the pool it goes back to; null for a connection taken without the pool.
   */
  public String getPoolKey() {
    return poolKey;
  }

  void setPoolKey(String poolKey) {
    this.poolKey = poolKey;
  }

  public void markInUse() {
    inUse = true;
  }

  void markIdle() {
    inUse = false;
    releasedAt = System.currentTimeMillis();
  }

  boolean isInUse() {
    return inUse;
  }

  long getReleasedAt() {
    return releasedAt;
  }

  /**
   * Closes the engine connection it holds.
   */
  public void close() {
    try {
      if (connection instanceof DataConnection) {
        ((DataConnection) connection).close();
      }
    } catch (Exception e) {
      // closing is best effort
    }
    connection = null;
  }
}
