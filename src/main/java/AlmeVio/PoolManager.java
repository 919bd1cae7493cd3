package AlmeVio;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection pool manager.
 */
public class PoolManager {

  private static final int TIMER_PERIOD = 2000;
  private static final int MAX_CONNECTIONS = 1000;

  /**
   * The idle timeout, 3 minutes.
   */
  private static long IDLE_TIMEOUT = 180000L;

  private static PoolManager instance = null;
  private static Object instanceLock = new Object();

  private final Object poolLock = new Object();
  private static TimerConfig timer = new TimerConfig();

  private static AtomicInteger idCounter = new AtomicInteger(0);

  private Hashtable<String, ConnectionPool> pools;

  static {
    timer.schedule(TIMER_PERIOD, TIMER_PERIOD);
  }

  /**
   * Return the shared pool manager.
   *
   * @return The pool manager.
   */
  public static PoolManager getInstance() {

    if (instance == null) {
      synchronized (instanceLock) {
        if (instance == null) {
          instance = new PoolManager();
        }
      }
    }

    return instance;
  }

  /**
   * Reset the pool manager.
   */
  public static void reset() {

    synchronized (instanceLock) {
      instance = null;
    }
  }

  /**
   * Creates a new pool manager.
   */
  private PoolManager() {
    this.pools = new Hashtable<String, ConnectionPool>();
  }

  /**
   * Builds a connection pooling key.
   *
   * @param url
   *          The connector URL
   * @param user
   *          The user
   * @param apiKey
   *          The API key
   * @param password
   *          The password
   *
   * @throws URISyntaxException
   *           If the URL cannot be parsed
   */
  public static String buildKey(String url, String user, String apiKey,
          String password) throws URISyntaxException {

    StringBuffer result = new StringBuffer();

    result.append("U>");

    URI tempUri = new URI(url);

    result.append(tempUri.getScheme()).append("://").append(tempUri.getHost())
            .append(":").append(tempUri.getPort());

    if (user != null && user.length() > 0) {
      result.append("&A>").append(user);
    }

    if (apiKey != null && apiKey.length() > 0) {
      result.append("&C>").append("" + apiKey.hashCode());
    }

    if (password != null && password.length() > 0) {
      result.append("&CS>").append("" + password.hashCode());
    }

    return result.toString();
  }

  public static int nextId() {
    return idCounter.incrementAndGet();
  }

  /**
   * Return a ConnectionPoolItem from the pool that matches the criteria. If
   * the pool does not exist, create a new connection pool with the given
   * criteria and add it to the list of pools.
   *
   * @param poolKey
   *          The key that is used to identify the pool.
   * @param usePool
   *          Whether to return an idle connection from the pool.
   * @return The connection from the pool, or a new unpooled connection if we
   *         are not required to use the pool.
   *
   * @throws Exception
   *           If the connection cannot be obtained
   */
  public PooledConnection acquire(String poolKey, boolean usePool)
          throws Exception {

    PooledConnection result = null;

    if (usePool) {

      ConnectionPool currentPool;

      currentPool = getPool(poolKey);

      result = currentPool.take();
    } else {
      result = new PooledConnection(null, nextId());
    }

    if (result != null) {
      result.markInUse();
    }

    return result;

  }

  /**
   * Return an item to the pool.
   *
   * @param pooledConnection
   *          The connection to release.
   */
  public void release(PooledConnection pooledConnection) {

    String poolKey;

    poolKey = pooledConnection.getPoolKey();

    if (poolKey == null || poolKey.length() == 0) {
      pooledConnection.close();
    } else {
      getPool(poolKey).release(pooledConnection);
    }
  }

  /**
   * Discard an item from the pool.
   *
   * @param pooledClient
   *          The client to discard.
   */
  public void discard(PooledConnection pooledClient) {

    String poolKey;

    poolKey = pooledClient.getPoolKey();

    if (poolKey == null || poolKey.length() == 0) {
      pooledClient.close();
    } else {
      getPool(poolKey).discard(pooledClient);
    }
  }

  /**
   * Returns the statistics for a given pool.
   *
   * @param poolKey
   *          The key used for identifying the pool to return statistics for.
   * @return The stats.
   *
   * @throws ConnectorException
   *           If the connector encounters an unexpected error and cannot
   *           continue.
   */
  public Hashtable<String, String> getStats(String poolKey)
          throws ConnectorException {

    Hashtable<String, String> result;
    result = new Hashtable<String, String>();

    ConnectionPool currentPool;
    currentPool = getPool(poolKey);

    result.put("idlecount", ConnectorUtils.formatInt(currentPool.getIdleCount()));
    result.put("totalcount", ConnectorUtils.formatInt(currentPool.getTotalCount()));

    return result;
  }

  private ConnectionPool getPool(String poolKey) {

    ConnectionPool currentPool;

    synchronized (poolLock) {

      if (pools.containsKey(poolKey)) {
        currentPool = pools.get(poolKey);
      } else {
        currentPool = new ConnectionPool(poolKey, IDLE_TIMEOUT,
                MAX_CONNECTIONS);
        pools.put(poolKey, currentPool);
      }
    }

    return currentPool;

  }

  public void evictIdle() {

    synchronized (poolLock) {

      ConnectionPool currentPool;

      if (pools.size() == 0) {
        return;
      }

      Collection<ConnectionPool> poolValues = pools.values();

      for (ConnectionPool p : poolValues) {
        currentPool = p;
        currentPool.evictIdle();
      }
    }
  }
}
