package AlmeVio;

import java.util.List;

/**
 * The provider stack as the engine calls it: each run is written to the connection's log
 * (Verbosity 3), with the count of rows it gave.
 */
public class ProviderWrapper implements DataProvider {
    private final ConnectionInfo connection;
    private final DataSource source;

    public ProviderWrapper(ConnectionInfo connection, ResultProvider source) {
        this.connection = connection;
        this.source = source;
    }

    public List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context)
            throws Exception {
        List<DatabaseObject> rows = source.run(script, method, input, context);
        connection.log("The script ran (" + method + ") and gave " + rows.size() + " rows.", 3);
        return rows;
    }
}
