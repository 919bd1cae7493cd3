package AlmeVio;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The connection as the operations and the result builders read it: its properties with their
 * defaults, its log, its metadata and its checks. ConnectionInfo is the connection.
 */
public interface ConnectionConfig extends ConnectionContext {
    /**
     * The id of the CRM login session kept on the connection (SessionHelper stores it), or null.
     */
    default String getSessionId() {
        return get("_sfsession");
    }

    /**
     * What the SOQL builders ask about a statement's functions (aggregate or grouping).
     */
    default FieldTypeResolver getTypeResolver(Logger statement) {
        return new FieldTypeResolver();
    }

    /**
     * The catalog and schema a query's tables are looked up in: the connection's own for every
     * source.
     */
    default SchemaNamespace getSource(FieldSource source) {
        return new SchemaNamespace(getCatalog(), getSchema());
    }

    /**
     * SQL is not rewritten when it is passed through to the service as it is (QueryPassthrough).
     */
    default boolean isRewriteDisabled() {
        return getBoolean("QueryPassthrough", false);
    }

    /**
     * The default of every connection property, by lower-case name, from ConnectionProperties.
     */
    Hashtable<String, String> DEFAULTS = defaults();

    private static Hashtable<String, String> defaults() {
        Hashtable<String, String> table = new Hashtable<String, String>();
        String[] slots = new ConnectionProperties().getProperties();
        for (int i = 0; i + 3 < slots.length; i += 15) {
            table.put(slots[i].toLowerCase(), slots[i + 3]);
        }
        return table;
    }

    String getProperty(String name);

    /**
     * Opening, logging in and closing a named session (SessionManager).
     */
    void open() throws Exception;

    void login() throws Exception;

    void close() throws Exception;

    /**
     * The property as given, else its default; null for a name that is no property.
     */
    default String getString(String name) {
        String value = get(name);
        return value != null ? value : DEFAULTS.get(name.toLowerCase());
    }

    default String getSetting(String name) {
        return getString(name);
    }

    default boolean getBoolean(String name, boolean defaultValue) {
        return PlatformUtils.toBoolean(getString(name), defaultValue);
    }

    default int getInt(String name, int defaultValue) {
        return PlatformUtils.parseInt(getString(name), defaultValue);
    }

    default String getCatalog() {
        return get("Catalog");
    }

    default String getSchema() {
        return get("Schema");
    }

    /**
     * The folder of the connection's own table scripts (Location), with %APPDATA% expanded.
     */
    default String getLocation() {
        String location = getString("Location");
        if (location != null && location.contains("%APPDATA%")) {
            String appData = System.getenv("APPDATA");
            location = location.replace("%APPDATA%", appData != null ? appData : System.getProperty("user.home"))
                    .replace('\\', java.io.File.separatorChar);
        }
        return location;
    }

    /**
     * The script of a table: the connection's own in its Location folder (CreateSchema writes
     * them there), else the one the driver holds; null when there is neither.
     */
    default String getTableScript(String table) throws ApiException {
        String file = PlatformUtils.combinePath(getLocation(), table + ".rsd");
        return PlatformUtils.fileExists(file) ? PlatformUtils.readFile(file) : ProcedureRegistry.getInstance().getScript(table + ".rsd");
    }

    /**
     * Whether a row's attribute may become one column only: no, an attribute with several values
     * becomes the columns name#, name#1, name#2, ...
     */
    default boolean isSingleValued() {
        return false;
    }

    /**
     * The columns the table's script declares (its rsb:info attr entries); none for a table
     * without a script of its own.
     */
    default ColumnMetadata getColumnMetadata(String catalog, String schema, String table) throws ApiException {
        ColumnMetadata columns = new ColumnMetadata();
        String script = table == null ? null : getTableScript(table);
        if (script != null) {
            for (DatabaseObject entry : ScriptRunner.info(script)) {
                if ("attr".equals(entry.getValue("kind"))) {
                    columns.add(ColumnMetadata.COLUMN, catalog, schema, table, entry.getValue("name"),
                            entry.getValue("xs:type"), PlatformUtils.parseInt(entry.getValue("columnsize"), 2000), 0);
                }
            }
        }
        return columns;
    }

    /**
     * The connection's log: null when no Logfile is set.
     */
    default LogWriter getLogger() {
        String file = get("Logfile");
        return PlatformUtils.isBlank(file) ? null : new LogWriter(file, getInt("Verbosity", 1));
    }

    default void log(String message, int level) {
        LogWriter logger = getLogger();
        if (logger != null) {
            logger.log(level, "INFO", message);
        }
    }

    default void logWarning(String message, int level) {
        LogWriter logger = getLogger();
        if (logger != null) {
            logger.log(level, "WARNING", message);
        }
    }

    /**
     * Refuses an operation that writes (its ConstraintType names insert, update or delete) on a
     * Readonly connection.
     */
    default void validateConstraint(String constraintType, String operation) throws ApiException {
        if (getBoolean("Readonly", false) && !PlatformUtils.isBlank(constraintType)) {
            throw new ApiException("ReadOnly", "The operation " + operation + " (" + constraintType
                    + ") is not allowed: the connection is read-only.");
        }
    }

    default void setOperationContext(String constraintType, String operation) throws ApiException {
        validateConstraint(constraintType, operation);
    }

    /**
     * The rows staged for the statement; the same as getQueryContext.
     */
    default QueryContext getDataObjects() {
        return getQueryContext();
    }

    default ConnectionConfig getSettings() {
        return this;
    }

    /**
     * The zone dates in SOQL are written in: UTC with ConvertDatetimeToGMT, else the local zone.
     */
    default TimeZone getTimeZone() {
        return getBoolean("ConvertDatetimeToGMT", false) ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
    }
}
