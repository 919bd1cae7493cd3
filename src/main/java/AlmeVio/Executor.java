package AlmeVio;

/**
 * The context as the ops that run other ops see it; RequestContext is the context. The ops name
 * "run an op on a row of inputs and hand me its rows" several ways, after the callback they pass.
 */
public interface Executor extends InputRecord {
    /**
     * Runs an operation and hands each row it commits to a ReportAction.
     */
    default void execute(SchemaCreator2 operation, OutputRow inputs, ReportAction action) throws ApiException {
        execute(operation, inputs, row -> action.report((DatabaseObject) row));
    }

    default void dispatch(SchemaCreator2 operation, OutputRow inputs, ReportAction action) throws ApiException {
        execute(operation, inputs, action);
    }

    default void process(SchemaCreator2 operation, OutputRow inputs, ReportAction action) throws ApiException {
        execute(operation, inputs, action);
    }

    /**
     * Runs an operation and hands each row it commits to a DataOperation's handleResponse.
     */
    default void run(SchemaCreator2 operation, OutputRow inputs, DataOperation handler) throws ApiException {
        execute(operation, inputs, handler::handleResponse);
    }

    /**
     * Runs an operation whose rows become the rows this context commits.
     */
    default void run(SchemaCreator2 operation, OutputRow inputs) throws ApiException {
        RequestContext self = (RequestContext) this;
        execute(operation, inputs, row -> {
            self.setCurrentRow((DatabaseObject) row);
            self.acceptRow();
        });
    }

    default void sendResponse(SchemaCreator2 operation, OutputRow inputs) throws ApiException {
        run(operation, inputs);
    }

    /**
     * Runs an operation and returns the rows it commits.
     */
    default DatabaseObject[] runOperation(SchemaCreator2 operation, OutputRow inputs) throws ApiException {
        java.util.Vector<DatabaseObject> rows = new java.util.Vector<DatabaseObject>();
        execute(operation, inputs, row -> rows.add((DatabaseObject) row));
        return rows.toArray(new DatabaseObject[rows.size()]);
    }
}
