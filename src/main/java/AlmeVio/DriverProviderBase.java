package AlmeVio;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Connects to the cache database (CacheConnection) after loading the driver class a subclass
 * names, which registers itself with DriverManager.
 */
abstract class DriverProviderBase implements DriverProvider {
    protected abstract DriverProvider newInstance();

    public Connection connect(String url) throws Exception {
        Class.forName(getDriverClassName());
        return DriverManager.getConnection(url);
    }
}
