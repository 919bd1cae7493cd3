package AlmeVio;

import java.util.Hashtable;

/**
 * The RequestContext an operation runs in. Its inputs are one row; the objects it is handed
 * (the "connection", the parsed "query", ...) are attributes that a context run on behalf of
 * another one reads from its parent too. Each row it commits goes to its listener.
 */
public class OpContext implements RequestContext {
    private final OpContext parent;
    private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
    private final DatabaseObject input;
    private final DatabaseObject given;
    private final ResultListener listener;
    private DatabaseObject row;
    private DatabaseObject handed;

    public OpContext(OpContext parent, DatabaseObject input, ResultListener listener) {
        this.parent = parent;
        this.input = input;
        this.given = input.copy();
        this.listener = listener;
        this.row = input;
    }

    public DatabaseObject getCurrentRow() {
        return row;
    }

    public DatabaseObject getInputRow() {
        return row;
    }

    public DatabaseObject getOutputRow() {
        return row;
    }

    public void setCurrentRow(DatabaseObject row) {
        this.row = row;
        this.handed = row;
    }

    public String getValue(String name) {
        return input.getValue(name);
    }

    public String getValue(String name, int index) {
        return input.getValue(name, index);
    }

    public int getCount(String name) {
        return input.getCount(name);
    }

    public int getAttributeCount(String name) {
        return getCount(name);
    }

    public String getAttributeAt(String name, int position) {
        return getValue(name, position);
    }

    /**
     * An object handed to this context or to one it runs for; else the input of that name.
     */
    public Object getObject(String name) {
        Object value = objects.get(name.toLowerCase());
        if (value == null && parent != null) {
            value = parent.getObject(name);
        }
        return value != null ? value : input.getValue(name);
    }

    public Object getAttributeObject(String name) {
        return getObject(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) getObject(name);
    }

    /**
     * Text goes into the current row (the inputs, unless a parsed row is current), any other
     * value is kept as an object; null removes both.
     */
    public void setAttribute(String name, Object value) {
        if (value == null || value instanceof String) {
            objects.remove(name.toLowerCase());
            row.putValue(name, (String) value);
        } else {
            objects.put(name.toLowerCase(), value);
        }
    }

    public void setValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        setAttribute(name, null);
    }

    public DatabaseObject createRow() {
        return new DatabaseObject();
    }

    /**
     * Commits a copy of the current row to the listener. The row stays current with its columns
     * and no values but the inputs the context was given, so an operation may fill it again and
     * each row it commits carries the inputs as the first does; a row handed in by setCurrentRow
     * (a parsed response row) is left as it is.
     */
    public void acceptRow() throws ApiException {
        if (listener != null) {
            listener.addResponse(row.copy());
        }
        if (row != handed) {
            row.clearValues();
            for (String name : given.getFieldNames()) {
                row.putValue(name, given.getValue(name));
            }
        }
    }

    /**
     * A context with the same inputs whose committed rows go to another listener.
     */
    public OpContext child(ResultListener listener) {
        return new OpContext(this, input, listener);
    }

    /**
     * Runs an operation in a context of its own whose inputs are a copy of the given row, so the
     * rows the operation builds in it leave the caller's row as it was.
     */
    public void execute(SchemaCreator2 operation, OutputRow inputs, ResultListener listener) throws ApiException {
        operation.execute(new OpContext(this, ((DatabaseObject) inputs).copy(), listener));
    }

    public BulkBatch createBulkBatch(SchemaCreator2 operation, DatabaseObject inputs) {
        return new BulkBatch(this, operation, inputs);
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("The driver's operations keep no local tables.");
    }

    public void setAttributeAt(String name, String column, int position) { throw unsupported(); }
    public void defineTable(String table, String columns) { throw unsupported(); }
    public String getColumnText(String column) { throw unsupported(); }
    public void writeTable(String table) { throw unsupported(); }
    public void writeColumns(String table, DatabaseObject columns) { throw unsupported(); }
    public void writeWithAction(String table, DatabaseObject columns, ReportAction op) { throw unsupported(); }
    public void writeWhere(String table, DatabaseObject columns, ReportAction op, DatabaseObject where) { throw unsupported(); }
    public void writeWhereAllowNull(String table, DatabaseObject columns, ReportAction op, DatabaseObject where, DatabaseObject nulls) { throw unsupported(); }
    public void bufferTable(String table) { throw unsupported(); }
    public void bufferColumns(String table, DatabaseObject columns) { throw unsupported(); }
    public void bufferWithAction(String table, DatabaseObject columns, ReportAction op) { throw unsupported(); }
    public void bufferWhere(String table, DatabaseObject columns, ReportAction op, DatabaseObject where) { throw unsupported(); }
    public void bufferWhereAllowNull(String table, DatabaseObject columns, ReportAction op, DatabaseObject where, DatabaseObject nulls) { throw unsupported(); }
    public DatabaseObject[] selectRows(String table, DatabaseObject where) { throw unsupported(); }
    public DatabaseObject[] queryRows(String query, DatabaseObject fields, DatabaseObject where) { throw unsupported(); }
    public void writeSchema(SchemaCreator2 schema) { throw unsupported(); }
    public void writeSchemaColumns(SchemaCreator2 schema, DatabaseObject columns) { throw unsupported(); }
    public void writeSchemaWithAction(SchemaCreator2 schema, DatabaseObject columns, ReportAction op) { throw unsupported(); }
    public void writeSchemaWhere(SchemaCreator2 schema, DatabaseObject columns, ReportAction op, DatabaseObject where) { throw unsupported(); }
    public DatabaseObject[] selectSchemaRows(SchemaCreator2 schema, DatabaseObject columns) { throw unsupported(); }
    public DatabaseObject[] querySchemaRows(SchemaCreator2 schema, DatabaseObject fields, DatabaseObject where) { throw unsupported(); }
    public BulkBatch createQueryBulkBatch(String jobId, DatabaseObject where) { throw unsupported(); }
}
