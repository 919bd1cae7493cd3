package AlmeVio;

/**
 * A row of the replication status table: its values in the order of its layout's columns.
 */
class StatusRecord {
    final ColumnInfo[] columns;
    final Object[] values;
    private StatusTableHandler handler;
    private SyncContext context;

    StatusRecord(ColumnInfo[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /**
     * The value of a column by its name (ignoring case); null for a name the layout lacks.
     */
    Object getValue(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * The handler of the table the row was read from.
     */
    void setHandler(StatusTableHandler handler) {
        this.handler = handler;
    }

    void setContext(SyncContext context) {
        this.context = context;
    }
}
