package AlmeVio;

import java.util.Vector;

/**
 * What a statement returned: rows with their columns, or the count of rows it changed and the
 * ids of the records it created.
 */
public class QueryResult implements ResultSetReader2 {
    private int row = -1;

    private final ColumnInfo[] columns;
    private final Vector<Vector> rows;
    private final int updateCount;
    private final Vector<String> keys;

    public QueryResult(ColumnInfo[] columns, Vector<Vector> rows) {
        this.columns = columns;
        this.rows = rows;
        this.updateCount = -1;
        this.keys = null;
    }

    public QueryResult(int updateCount) {
        this(updateCount, new Vector<String>());
    }

    /**
     * A count of changed rows with the ids of the records the statement created.
     */
    public QueryResult(int updateCount, Vector<String> keys) {
        this.columns = null;
        this.rows = null;
        this.updateCount = updateCount;
        this.keys = keys;
    }

    public Vector<String> getKeys() {
        return keys;
    }

    public boolean hasRows() {
        return columns != null;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    public Vector<Vector> getRows() {
        return rows;
    }

    /**
     * Moves to the next row, as a ResultSetReader2 reads the rows.
     */
    public boolean next() {
        return ++row < rows.size();
    }

    public Object getObject(int column) {
        return rows.get(row).get(column);
    }

    public int getUpdateCount() {
        return updateCount;
    }
}
