package AlmeVio;

/**
 * A query the driver answers itself, on a connection and a statement: execute gives its rows, of
 * the given output columns.
 */
abstract class QueryBase {
    protected final ConnectionInfo context;
    protected final SelectStatement statement;
    protected final OutputColumn[] columns;

    protected QueryBase(ConnectionInfo context, SelectStatement statement, OutputColumn[] columns) {
        this.context = context;
        this.statement = statement;
        this.columns = columns;
    }

    public abstract ResultSetReader2 execute() throws Exception;
}
