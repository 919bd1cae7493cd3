package AlmeVio;

import java.util.Vector;

/**
 * What a statement returned: rows with their columns, or the count of rows it changed.
 */
public class QueryResult {
    private final ColumnInfo[] columns;
    private final Vector<Vector> rows;
    private final int updateCount;

    public QueryResult(ColumnInfo[] columns, Vector<Vector> rows) {
        this.columns = columns;
        this.rows = rows;
        this.updateCount = -1;
    }

    public QueryResult(int updateCount) {
        this.columns = null;
        this.rows = null;
        this.updateCount = updateCount;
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

    public int getUpdateCount() {
        return updateCount;
    }
}
