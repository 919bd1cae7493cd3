package AlmeVio;

import java.util.Arrays;
import java.util.List;

/**
 * A row of the page buffer: one value per column of the buffer, in the buffer's column order.
 */
public class PageRow {
    private final List<String> columns;
    private final Object[] values;

    public PageRow(String[] columns) {
        this.columns = Arrays.asList(columns);
        this.values = new Object[columns.length];
    }

    public List<String> getColumnNames() {
        return columns;
    }

    public void setColumn(int index, Object value) {
        values[index] = value;
    }

    public void clear() {
        Arrays.fill(values, null);
    }

    Object[] getValues() {
        return values.clone();
    }
}
