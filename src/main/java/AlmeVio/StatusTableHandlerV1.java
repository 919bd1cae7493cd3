package AlmeVio;

/**
 * The first layout of the status table: a row per table (TableName) with its times, status, info
 * and row count. It is only read, for its status to move to the latest layout.
 */
class StatusTableHandlerV1 extends StatusTableHandler {
    private static final ColumnInfo[] COLUMNS = { new ColumnInfo("TableName", 12, 250), new ColumnInfo("LastModTime", 93, 20),
            new ColumnInfo("LastRunTime", 93, 20), new ColumnInfo("Status", 12, 1), new ColumnInfo("Info", 12, 4000),
            new ColumnInfo("AffectedRows", 4, 11) };
    private StatementExecutor executor;
    private TableRef tableRef;

    public boolean isLatestVersion() {
        return false;
    }

    public boolean matches(ColumnInfo[] columns) {
        return columnsMatch(COLUMNS, columns);
    }

    public StatusTableHandler create(ConnectionConfig config, StatementExecutor executor, TableRef tableRef, TableInfo tableInfo) {
        StatusTableHandlerV1 table = new StatusTableHandlerV1();
        table.executor = executor;
        table.tableRef = tableRef;
        return table;
    }

    public void createTable() throws Exception {
        throw new Exception("Only the latest status table is written.");
    }

    public void insertRecord(StatusRecord record) throws Exception {
        createTable();
    }

    public void updateRecord(StatusRecord record) throws Exception {
        createTable();
    }

    public void dropTable() throws Exception {
        SchemaUtils.dropTable(executor, tableRef, false);
    }

    /**
     * The table's row, as a record of the latest layout.
     */
    public StatusRecord getRecord(SyncContext job, String source, String target) throws Exception {
        String id = ReplicateIds.getReplicateId(job);
        ObjectList params = new ObjectList();
        params.add(new ColumnValue("p1", 12, id));
        Object[] row = queryRow(executor, "SELECT " + columnNames(COLUMNS) + " FROM " + tableRef.i() + " WHERE TableName = @p1", params);
        return row == null ? null : new StatusRecord(ReplicationStatusTable.COLUMNS,
                new Object[] { ReplicateIds.combineId(id, source, target), id, source, target, null, row[1], row[2], row[3], row[4], row[5], null });
    }
}
