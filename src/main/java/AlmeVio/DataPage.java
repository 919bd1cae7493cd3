package AlmeVio;

import java.util.Vector;

/**
 * A page of rows of the bulk query page buffer, filled cell by cell by the producer: newRow
 * starts a row, setValue sets a column of it. The page is full when it holds its capacity of rows.
 */
public class DataPage {
    private final int columnCount;
    private final int capacity;
    private final Vector<Object[]> rows = new Vector<Object[]>();

    public DataPage(int columnCount, int capacity) {
        this.columnCount = columnCount;
        this.capacity = capacity;
    }

    public void newRow() {
        rows.add(new Object[columnCount]);
    }

    public void setValue(int column, Object value) {
        rows.lastElement()[column] = value;
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean isFull() {
        return rows.size() >= capacity;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /** The value at a row and column as text, or null. */
    public String getValue(int row, int column) {
        Object value = rows.get(row)[column];
        return value == null ? null : value.toString();
    }

    public Object[] getRow(int index) {
        return rows.get(index);
    }
}
