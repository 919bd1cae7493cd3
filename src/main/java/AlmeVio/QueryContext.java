package AlmeVio;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Values a connection keeps for its operations between calls, each list under a key; HEADER_KEY
 * holds the credentials SalesforceConnector.storeCredentials keeps.
 */
public class QueryContext {
    /**
     * A writer to RESULT_TABLE (a bulk query reports each of its batches there).
     */
    public ResultWriter getResultWriter() {
        return new ResultWriter(this);
    }

    /**
     * The table the writes append their per-row results to: success, status code, message,
     * operation or status code, affected ("1"/"0"), then the write's own columns, the id last.
     */
    public static final String RESULT_TABLE = "LastResultInfo";
    // Staged tables by lower-case name: their column names and their rows (Vectors of values).
    private final Hashtable<String, Vector<String>> tableColumns = new Hashtable<String, Vector<String>>();
    private final Hashtable<String, Vector<Vector>> tableRows = new Hashtable<String, Vector<Vector>>();

    public synchronized boolean tableExists(String name) {
        return tableRows.containsKey(name.toLowerCase());
    }

    public synchronized void dropTable(String name) {
        tableColumns.remove(name.toLowerCase());
        tableRows.remove(name.toLowerCase());
    }

    /**
     * Creates an empty table of these columns, in place of any table of that name.
     */
    public synchronized void createTable(String name, ColumnInfo[] columns) {
        Vector<String> names = new Vector<String>();
        for (ColumnInfo column : columns) {
            names.add(column.getName());
        }
        tableColumns.put(name.toLowerCase(), names);
        tableRows.put(name.toLowerCase(), new Vector<Vector>());
    }

    private Vector<Vector> rowsOf(String name) {
        if (!tableExists(name)) {
            createTable(name, new ColumnInfo[0]);
        }
        return tableRows.get(name.toLowerCase());
    }

    /**
     * Appends a row of values in column order; the table is created when missing.
     */
    public synchronized void addRow(Object table, Vector values) {
        rowsOf(table.toString()).add(values);
    }

    /**
     * Appends a row by column name; columns the table lacks are added to it.
     */
    public synchronized void insertRecord(String table, DatabaseObject row) {
        Vector<Vector> rows = rowsOf(table);
        Vector<String> names = tableColumns.get(table.toLowerCase());
        Vector values = new Vector();
        values.setSize(names.size());
        for (String field : row.getFieldNames()) {
            int i = 0;
            while (i < names.size() && !names.get(i).equalsIgnoreCase(field)) {
                i++;
            }
            if (i == names.size()) {
                names.add(field);
            }
            if (i >= values.size()) {
                values.setSize(i + 1);
            }
            values.set(i, row.getValue(field));
        }
        rows.add(values);
    }

    /**
     * The rows staged in the table the reference names; none when there is no such table.
     */
    public synchronized BulkRowReader getRows(TableRef table) {
        String name = table.getName().toLowerCase();
        return tableRows.containsKey(name) ? new BulkRowReader(tableColumns.get(name), tableRows.get(name))
                : new BulkRowReader(new Vector<String>(), new Vector<Vector>());
    }

    public static final String HEADER_KEY = "header";
    private final Hashtable<Object, Vector> values = new Hashtable<Object, Vector>();

    public boolean isSet(Object key) {
        return values.containsKey(key);
    }

    /**
     * Drops the values kept under a key, so the next setValues for it starts afresh.
     */
    public void setOption(Object key) {
        values.remove(key);
    }

    /**
     * Drops every value kept.
     */
    public void reset() {
        values.clear();
    }

    public void setValues(Object key, Vector list) {
        values.put(key, list);
    }

    /**
     * How the driver compares values when it evaluates a condition itself.
     */
    public ValueComparator getComparator() {
        return comparator;
    }

    private final ValueComparator comparator = new ValueComparator();
}
