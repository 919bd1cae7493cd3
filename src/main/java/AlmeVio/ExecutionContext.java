package AlmeVio;

import java.util.Hashtable;
import java.util.Locale;

/**
 * What a local query runs with: the connection, the locale its data is written in (Culture,
 * else US) and the described tables of a statement.
 */
class ExecutionContext {
    private final ConnectionInfo connection;
    private final ResultCache cache = new ResultCache();

    ExecutionContext(ConnectionInfo connection) {
        this.connection = connection;
    }

    Locale getLocale() {
        String culture = connection.get("Culture");
        return PlatformUtils.isNullOrEmpty(culture) ? Locale.US : Locale.forLanguageTag(culture);
    }

    /** The describe of each table of the statement, by lower-case name. */
    Hashtable<String, FieldTable> getTableSchemas(SelectStatement statement) throws Exception {
        Hashtable<String, FieldTable> tables = new Hashtable<String, FieldTable>();
        for (TableRef table : statement.getTables()) {
            tables.put(table.getName().toLowerCase(), getTableSchema(table.getName()));
        }
        return tables;
    }

    /** A connector option (AggregateFunctions.options), else the default. */
    boolean getBoolean(ConnectorOption option, boolean defaultValue) {
        return PlatformUtils.toBoolean(AggregateFunctions.options.get(option), defaultValue);
    }

    /** The rows the local queries keep. */
    ResultCache getCache() {
        return cache;
    }

    /** The describe of a table. */
    FieldTable getTableSchema(String name) throws Exception {
        return DescribeHelper.getTable(connection, name);
    }
}
