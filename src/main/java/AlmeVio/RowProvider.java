package AlmeVio;

import java.util.List;

/**
 * The rows of one run of a script, with the connection handed to its operations: a context that
 * has no "connection" gets this one.
 */
public class RowProvider implements DataProvider {
    private final ConnectionInfo connection;
    private final DataSource source;

    public RowProvider(ConnectionInfo connection, BaseProvider source) {
        this.connection = connection;
        this.source = source;
    }

    public List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context)
            throws Exception {
        if (context == null) {
            context = new OpContext(null, new DatabaseObject(), null);
        }
        if (context.getObject("connection") == null) {
            context.setAttribute("connection", connection);
        }
        return source.run(script, method, input, context);
    }
}
