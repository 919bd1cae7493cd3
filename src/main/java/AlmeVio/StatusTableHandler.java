package AlmeVio;

/**
 * One layout (version) of the replication status table, CDATA_SYNC_STATUS: SyncStatusManager
 * finds which one a table has by its columns and moves the status of an older one to the latest.
 */
abstract class StatusTableHandler {
    public abstract boolean isLatestVersion();

    public abstract boolean matches(ColumnInfo[] columns);

    public abstract StatusTableHandler create(ConnectionConfig config, StatementExecutor executor, TableRef tableRef, TableInfo tableInfo);

    public abstract void createTable() throws Exception;

    public abstract void dropTable() throws Exception;

    /**
     * The status of a job, in the latest layout; null when the table holds none.
     */
    public abstract StatusRecord getRecord(SyncContext job, String source, String target) throws Exception;

    public abstract void insertRecord(StatusRecord record) throws Exception;

    public abstract void updateRecord(StatusRecord record) throws Exception;

    /**
     * True when a table has the columns of a layout, in its order; names are read ignoring case.
     */
    protected static boolean columnsMatch(ColumnInfo[] layout, ColumnInfo[] found) {
        boolean same = found != null && layout.length == found.length;
        for (int i = 0; same && i < layout.length; i++) {
            same = layout[i].getName().equalsIgnoreCase(found[i].getName());
        }
        return same;
    }

    protected static String columnNames(ColumnInfo[] columns) {
        StringBuilder names = new StringBuilder();
        for (ColumnInfo column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(column.getName());
        }
        return names.toString();
    }

    /**
     * The first row a query returns, null when none.
     */
    protected static Object[] queryRow(StatementExecutor executor, String sql, ObjectList params) throws Exception {
        PreparedCommand command = executor.prepare(new QueryItem(SelectStatement.parse(sql), 0));
        try {
            CommandResult result = executor.execute(command, params, 0);
            try {
                return result.next() ? result.getValues() : null;
            } finally {
                result.close();
            }
        } finally {
            command.close();
        }
    }
}
