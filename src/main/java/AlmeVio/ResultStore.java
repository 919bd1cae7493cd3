package AlmeVio;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Values a parser leaves for later operations on the same connection, such as the LimitInfo
 * header of the last answer. They are kept per connection object (the context's "connection").
 */
public class ResultStore {
    /**
     * Runs a SELECT on the connection through the engine, for the values its answer leaves here
     * (the LimitInfo header); the rows are dropped.
     */
    public static void executeQuery(String sql, ConnectionConfig connection) throws ApiException {
        ScriptDataConnection engine = new ScriptDataConnection((ConnectionInfo) connection);
        try {
            engine.execute(engine.prepare(new QueryItem(SelectStatement.parse(sql), 0)));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("QueryException", e.getMessage(), e);
        }
    }

    private static final Map<Object, Hashtable<String, Hashtable>> STORE = new WeakHashMap<Object, Hashtable<String, Hashtable>>();

    public static synchronized void put(InputRecord context, String name, Hashtable<String, String> values) {
        STORE.computeIfAbsent(owner(context), k -> new Hashtable<String, Hashtable>()).put(name, values);
    }

    public static void store(InputRecord context, String name, Hashtable<String, String> values) { put(context, name, values); }

    /**
     * The values last put under the name for the context's connection, or null.
     */
    public static synchronized Hashtable getAttribute(InputRecord context, String name) {
        Hashtable<String, Hashtable> kept = STORE.get(owner(context));
        return kept == null ? null : kept.get(name);
    }

    private static Object owner(InputRecord context) {
        Object connection = context.getObject("connection");
        return connection != null ? connection : context;
    }
}
