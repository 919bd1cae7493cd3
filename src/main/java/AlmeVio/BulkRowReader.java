package AlmeVio;

import java.util.Vector;

/**
 * A cursor over the rows staged in a QueryContext table for a write. Columns are numbered from 1
 * as in JDBC; 0 stands for a column the table does not have, and reads as null.
 */
public class BulkRowReader {
    private final Vector<String> columns;
    private final Vector<Vector> rows;
    private int cursor = -1;

    BulkRowReader(Vector<String> columns, Vector<Vector> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean next() {
        return ++cursor < rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int column) {
        return columns.get(column - 1);
    }

    /**
     * The number of a column, its name compared ignoring case; 0 when there is none.
     */
    public int findColumn(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (name.equalsIgnoreCase(columns.get(i))) {
                return i + 1;
            }
        }
        return 0;
    }

    public String getString(int column) {
        Vector row = rows.get(cursor);
        Object value = column < 1 || column > row.size() ? null : row.get(column - 1);
        return value == null ? null : value.toString();
    }
}
