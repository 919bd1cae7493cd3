package AlmeVio;

/**
 * The engine connection that the JDBC classes run statements on.
 */
public interface DataConnection {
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
