package AlmeVio;

import java.util.Vector;

/**
 * The rows of a bulk query shared, as the context object "QueryPageBuffer", between the operation
 * that reads the result files (it fills DataPages and pushes them), the QueryPageIterators (a row
 * each) and SoqlQueryHandler, which writes the rows out under a header of column names. Its size
 * is given once, in cells: rows times columns.
 */
public class PageBuffer {
    private String[] columns;
    private int rowsPerPage;
    private String[] header;
    private final Vector<Object[]> rows = new Vector<Object[]>();
    private final Vector<Object[]> written = new Vector<Object[]>();

    public synchronized void initialize(int cells, String[] names) {
        this.columns = names;
        this.rowsPerPage = Math.max(1, cells / Math.max(1, names.length));
    }

    public void allocate(int cells, String[] names) {
        initialize(cells, names);
    }

    public boolean isInitialized() {
        return columns != null;
    }

    public boolean isAllocated() {
        return isInitialized();
    }

    public PageRow acquirePage() {
        return new PageRow(columns);
    }

    /**
     * Keeps the row's values as a row of the buffer.
     */
    public synchronized void returnPage(PageRow row) {
        rows.add(row.getValues());
    }

    /**
     * An empty page for the producer to fill.
     */
    public DataPage nextPage() {
        return new DataPage(columns.length, rowsPerPage);
    }

    /**
     * Takes a filled page: its rows become rows of the buffer.
     */
    public synchronized void push(DataPage page) {
        for (int i = 0; i < page.getRowCount(); i++) {
            rows.add(page.getRow(i));
        }
    }

    public boolean hasHeader() {
        return header != null;
    }

    /**
     * Names the columns from a position on.
     */
    public synchronized void setHeader(int start, String[] names) {
        header = new String[Math.max(start + names.length, columns == null ? 0 : columns.length)];
        System.arraycopy(names, 0, header, start, names.length);
    }

    /**
     * The rows not yet written.
     */
    public synchronized Vector<Object[]> getRows() {
        Vector<Object[]> pending = new Vector<Object[]>(rows);
        rows.clear();
        return pending;
    }

    /**
     * Writes rows (a list of value arrays) out.
     */
    public synchronized void write(Object list) {
        written.addAll((Vector<Object[]>) list);
    }

    public synchronized Vector<Object[]> getWritten() {
        return written;
    }

    /**
     * The names of the columns: the header, else the names the buffer was sized with.
     */
    public String[] getHeader() {
        return header != null ? header : columns;
    }
}
