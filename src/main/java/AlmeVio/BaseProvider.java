package AlmeVio;

import java.util.Hashtable;
import java.util.List;

/**
 * The bottom of the provider stack: runs a script's method with the operations of a registry
 * (AggregateFunctions.classRegistry when none is given).
 */
public class BaseProvider implements DataProvider {
    private final ScriptRunner runner;

    public BaseProvider(ConnectionInfo connection, Object operations) {
        this.runner = new ScriptRunner(operations != null ? (Hashtable<String, Class>) operations
                : AggregateFunctions.classRegistry);
    }

    public List<DatabaseObject> run(String script, String method, DatabaseObject input, OpContext context)
            throws Exception {
        return runner.run(script, method, input, context);
    }
}
