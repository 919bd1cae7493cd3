package AlmeVio;

/**
 * The cursor behind a QueryResultSet: the columns, the rows and the position, with the converters
 * that turn a stored value into the type a caller asks for.
 */
public abstract class AbstractResultSet {
    protected final QueryResultSet owner;
    protected ColumnInfo[] columns;
    protected boolean closed;
    protected ColumnConverter[] converters;
    protected ResultHandler handler;

    protected AbstractResultSet(QueryResultSet owner, ResultHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    public abstract int getRowCount();
    public abstract boolean previous() throws Exception;
    public abstract boolean next() throws Exception;
    public abstract boolean isWithinCursor(int rowNumber) throws Exception;
    public abstract ColumnInfo[] getColumns() throws Exception;
    public abstract Object getObject(int columnIndex) throws Exception;
    public abstract Object getConverted(int columnIndex, int dataType) throws Exception;
    public abstract int getColumnCount();
    public abstract int getRowNumber() throws Exception;
    public abstract void setHandler(ResultHandler handler);
    public abstract int getCursor() throws Exception;

    /**
     * Gives each column the converter of its values; called once the columns are known.
     */
    void prepareConverters() {
        converters = new ColumnConverter[columns.length];
        ColumnConverter converter = new ColumnConverter();
        for (int i = 0; i < converters.length; i++) {
            converters[i] = converter;
        }
    }

    /**
     * Moves back to the first row.
     */
    public void rewind() throws Exception {
        while (getCursor() > 0 && previous()) {
        }
    }

    public void clear() throws Exception {
        closed = true;
    }

    /**
     * Whether a value that does not convert to the asked type reads as null with a warning
     * instead of failing; the driver fails.
     */
    public boolean toleratesConversionErrors(int dataType) {
        return false;
    }
}
