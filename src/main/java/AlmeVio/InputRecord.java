package AlmeVio;

/**
 * What an operation reads its inputs from and runs other operations through. RequestContext is
 * the full form of it.
 */
public interface InputRecord {
    /**
     * Commits the current row (the name a response handler uses once it has filled the row).
     */
    default void flush() throws ApiException {
        acceptRow();
    }

    /**
     * The names a bulk query reads its run through (QueryBulkOperation): an input is a property,
     * the current row is what its requests and workers are configured from.
     */
    default String getProperty(String name) {
        return getValue(name);
    }

    default String getIndexedProperty(String name, int index) {
        return ((RequestContext) this).getValue(name, index);
    }

    default DatabaseObject getContext() {
        return getCurrentRow();
    }

    /**
     * Runs an operation in the background on its own copy of the inputs (a worker sets its output
     * columns on that row, so workers must not share it).
     */
    default BulkBatch startWorker(SchemaCreator2 operation, DatabaseObject inputs) throws ApiException {
        return ((RequestContext) this).createBulkBatch(operation, inputs.copy());
    }

    /**
     * Tells whoever waits on the query's page buffer that a page of rows was pushed to it.
     */
    default void signal() {
        Object buffer = getObject("QueryPageBuffer");
        if (buffer != null) {
            synchronized (buffer) {
                buffer.notifyAll();
            }
        }
    }

    /**
     * An input or attribute, as text or as the object it was set to (DescribeObjectOperation reads
     * its inputs and sets output columns through these).
     */
    <T> T getAttribute(String name) throws ApiException;

    void setAttribute(String name, Object value) throws ApiException;

    /**
     * The row being read or built (a handler reads the row a parser made current here).
     */
    DatabaseObject getInputRow();

    /**
     * The ops that read their inputs through this name (UploadDocumentOperation) set and commit
     * output columns through it too; RequestContext holds the members these aliases call.
     */
    void acceptRow() throws ApiException;

    void putOutput(String name, String value);

    int getCount(String name);

    DatabaseObject getCurrentRow();

    default String get(String name) {
        return getValue(name);
    }

    default int valueCount(String name) {
        return getCount(name);
    }

    default DatabaseObject getParams() {
        return getCurrentRow();
    }

    default void setOutput(String name, String value) {
        putOutput(name, value);
    }

    default void emitRow() throws ApiException {
        acceptRow();
    }

    /**
     * An input as text, or null.
     */
    String getValue(String name);

    default String getString(String name) {
        return getValue(name);
    }

    /**
     * An input or attribute as the object it was set to, such as the "connection".
     */
    Object getObject(String name);

    /**
     * Runs an operation on a row of inputs and hands each row it commits to the listener.
     */
    void execute(SchemaCreator2 operation, OutputRow inputs, ResultListener listener) throws ApiException;
}
