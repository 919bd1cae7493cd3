package AlmeVio;

/**
 * The engine connection that the JDBC classes run statements on.
 */
public interface DataConnection {
    /**
     * The metadata of the connection; the patterns take % and _ and null matches all.
     */
    SchemaInfo[] getSchemas(String pattern) throws Exception;

    TableMetadata[] getTables(String schema, String tablePattern, String tableName, String[] typeList) throws Exception;

    ColumnInfo[] getColumns(String schema, String tablePattern, String columnPattern) throws Exception;

    ColumnAttribute[] getColumnAttributes(String schema, String tablePattern, String columnPattern) throws Exception;

    ColumnPermission[] getColumnPermissions(String schema, String tablePattern, String columnPattern, int accessType) throws Exception;

    KeyRelation[] getKeyRelations(String schemaName, String primaryTable, String foreignTable) throws Exception;

    CrossReference[] getCrossReferences(String schemaName, String primaryTable, String foreignTable) throws Exception;

    ProcedureParameter[] getProcedureParameters(String schema, String procNamePattern, String parameterName) throws Exception;

    /**
     * Runs a statement batchSize times; params holds the parameter values of the runs one after
     * another. The reader gives one row per run holding its update count.
     */
    ResultSetReader2 executeBatch(PreparedQuery query, ObjectList params, int batchSize) throws Exception;

    /**
     * The response headers of the last call to the service.
     */
    default Header[] getHeaders() throws Exception { return new Header[0]; }

    /**
     * The connection a wrapper forwards to; a plain connection is its own.
     */
    default DataConnection getDelegate() throws Exception { return this; }

    // The service has no transactions: each call commits, so these have nothing to do.
    default int getTransactionIsolation() throws Exception { return java.sql.Connection.TRANSACTION_NONE; }
    default boolean getAutoCommit() throws Exception { return true; }
    default void setAutoCommit(boolean enabled) throws Exception { }
    default void setTransactionIsolation(int option) throws Exception { }
    default void commit() throws Exception { }
    default void rollback() throws Exception { }
    default void beginTransaction() throws Exception { }
    default void endTransaction() throws Exception { }
    default void open() throws Exception { }
    default void reset() throws Exception { }

    PreparedQuery prepare(QueryItem query) throws Exception;

    QueryResult execute(PreparedQuery query) throws Exception;

    void closeStatement(PreparedQuery query) throws Exception;

    void close() throws Exception;

    DataSession getSession();

    /**
     * A connection property as a number, or the default.
     */
    int getInt(String name, int defaultValue);
}
