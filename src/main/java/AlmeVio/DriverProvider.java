package AlmeVio;

import java.sql.Connection;

/**
 * A JDBC driver for the cache database (CacheDriver), by the name of its class.
 */
interface DriverProvider {
    String getDriverClassName();

    Connection connect(String url) throws Exception;
}
