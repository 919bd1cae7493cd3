package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a statement returns: a record named by a key that does not exist gives no rows, unless
 * the connection sets ThrowsKeyNotFound.
 */
public class ResultProvider implements DataProvider {
    private final ConnectionInfo connection;
    private final DataSource source;

    public ResultProvider(ConnectionInfo connection, RowProvider source) {
        this.connection = connection;
        this.source = source;
    }

    public ResultProvider(ConnectionInfo connection, PagingProvider source) {
        this.connection = connection;
        this.source = source;
    }

    public List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context)
            throws Exception {
        try {
            return source.run(script, method, input, context);
        } catch (KeyNotFoundException e) {
            if (connection.getBoolean("ThrowsKeyNotFound", false)) {
                throw e;
            }
            return new ArrayList<DatabaseObject>();
        }
    }
}
