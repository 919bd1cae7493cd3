package AlmeVio;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The engine's side of a connection: the connection string's properties, read ignoring case, and
 * the values the operations keep on it between calls (the login session, ...).
 * ConnectionContext and ApiConnection are other names under which the code reaches it.
 */
public class ConnectionInfo implements ConnectionContext, ConnectionConfig, ServiceConnection, PkceSettings {
    /**
     * The one catalog, and schema, that every table is in.
     */
    public String getCatalog() { return DescribeHelper.CATALOG; }
    public String getSchema() { return DescribeHelper.CATALOG; }

    /**
     * The describe answers kept for the connection, by kind ("Tables", "TableColumns" by table);
     * SYS_CLEARMETADATACACHE empties them.
     */
    private final Hashtable<String, SessionVariables> metadataCache = new Hashtable<String, SessionVariables>();

    public synchronized SessionVariables getMetadataCache(String kind) {
        SessionVariables cache = metadataCache.get(kind);
        if (cache == null) {
            cache = new SessionVariables(kind);
            metadataCache.put(kind, cache);
        }
        return cache;
    }

    /**
     * The tables of the connection whose names match a pattern (% and _); catalog and schema are
     * the same for every table.
     */
    public TableMetadata[] getTables(String catalog, String schema, String pattern) throws ApiException {
        return DescribeHelper.getTables(this, pattern);
    }

    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private final QueryContext queryContext = new QueryContext();

    public ConnectionInfo(Properties given) {
        for (String name : given.stringPropertyNames()) {
            set(name, given.getProperty(name));
        }
    }

    public String get(String name) {
        return properties.get(name.toLowerCase());
    }

    public String getProperty(String name) {
        return get(name);
    }

    public QueryContext getQueryContext() {
        return queryContext;
    }

    private ScriptDataConnection engine;

    /**
     * Opens an engine connection on these properties.
     */
    public void open() {
        engine = new ScriptDataConnection(this);
    }

    /**
     * Logs in to the service now, keeping the session as a statement's first call does.
     */
    public void login() throws Exception {
        engine.execute(engine.prepare(new QueryItem(SelectStatement.parse("SELECT * FROM sys_connect"), 0)));
    }

    /**
     * Forgets the login session kept on the connection.
     */
    public void close() {
        for (String name : new String[] {"_sfsession", "_sfserver", "_sessiontimeout", "_sfmetadataserver"}) {
            set(name, null);
        }
        engine = null;
    }

    /**
     * Sets a value; null removes it.
     */
    public synchronized void set(String name, String value) {
        if (value == null) {
            properties.remove(name.toLowerCase());
        } else {
            properties.put(name.toLowerCase(), value);
        }
    }
}
