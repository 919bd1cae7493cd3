/*
 * Maps replication status onto a six-column table. findRow reads the row for a query's table name.
 * getFieldValue answers logical field names either from that row's stored values or from values
 * computed from the connection and the query. New instances come from createInstance, which fills
 * in the connection, query context, table reference and session; isActive reports whether
 * SyncStatusManager's latest handler is of this class.
 */
package AlmeVio;

class ReplicationStatusTable extends BaseTable {
    /**
     * Positions in COLUMNS and in a fetched row's values; each column's ordinal is its index plus
     * one.
     */
    private static final int TABLE_NAME_INDEX = 0;
    private static final int LAST_MOD_TIME_INDEX = 1;
    private static final int LAST_RUN_TIME_INDEX = 2;
    private static final int STATUS_INDEX = 3;
    private static final int INFO_INDEX = 4;
    private static final int AFFECTED_ROWS_INDEX = 5;

    /**
     * Column layout the status table must have; matchesColumns compares a table's columns with it,
     * and findRow selects these names in this order.
     */
    private static ColumnInfo[] COLUMNS = new ColumnInfo[] {
            new ColumnInfo(1, "", "", "", "", "TableName", null, 12, 250, -1, -1, false, false, false, true, true,
                    false, false, null, null, null),
            new ColumnInfo(2, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true,
                    false, false, null, null, null),
            new ColumnInfo(3, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true,
                    false, false, null, null, null),
            new ColumnInfo(4, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false,
                    false, null, null, null),
            new ColumnInfo(5, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false,
                    false, null, null, null),
            new ColumnInfo(6, "", "", "", "", "AffectedRows", null, 4, 11, 10, 0, false, false, false, true, true,
                    false, false, null, null, null), };

    private ConnectionConfig connection;
    private QueryContext queryContext;
    private TableRef tableRef;
    private SessionState session;

    @Override
    public boolean isActive() {
        return SyncStatusManager.latestVersionHandler() instanceof ReplicationStatusTable;
    }

    @Override
    public boolean matchesColumns(ColumnInfo[] cols) {
        return sameColumns(ReplicationStatusTable.COLUMNS, cols);
    }

    @Override
    public BaseTable createInstance(ConnectionConfig connection, QueryContext queryContext, TableRef tableRef,
            SessionState session) {
        ReplicationStatusTable table = new ReplicationStatusTable();
        table.connection = connection;
        table.queryContext = queryContext;
        table.tableRef = tableRef;
        table.session = session;
        return table;
    }

    @Override
    public void flush() throws Exception {
        // Ensures the status table named by tableRef exists.
        TableUtils.ensureTable(this.queryContext, this.tableRef, false);
    }

    @Override
    public TableRow findRow(Query query, String nvl, String rowId) throws Exception {
        // Reads the status record of the query's table.
        String sql = PlatformUtils.format("SELECT {0} FROM {1} WHERE TableName = @p1",
                new String[] { columnNames(COLUMNS), this.tableRef.getTableName() });
        ObjectList params = new ObjectList();
        params.add(new ColumnValue("@p1", 12, query.getTable().getName()));
        Object[] row = runQuery(this.queryContext, sql, params);
        // No matching row gives null; a found row keeps this table and the query, which
        // getFieldValue later uses.
        if (row != null) {
            TableRow tableRow = new TableRow(COLUMNS, row);
            tableRow.setOwner(this);
            tableRow.setQuery(query);
            return tableRow;
        }
        return null;
    }

    @Override
    public Object getFieldValue(String name, TableRow vr) throws Exception {
        // Names are matched case-sensitively; _id combines the replicate id of the row's query
        // with the connection's source and destination.
        if (name.equals("_id")) {
            String src = ReplicationUtils.getSource(this.connection);
            String dest = ReplicationUtils.getDestination(this.connection);
            return ReplicationUtils.buildRowId(ReplicationUtils.getReplicateId(vr.getQuery()), src, dest);
        }
        if (name.equals("ReplicateId")) {
            return ReplicationUtils.getReplicateId(vr.getQuery());
        }
        if (name.equals("Source")) {
            return ReplicationUtils.getSource(this.connection);
        }
        if (name.equals("Destination")) {
            return ReplicationUtils.getDestination(this.connection);
        }
        if (name.equals("Query")) {
            return serializeQuery(vr.getQuery());
        }
        // Stored columns are read by fixed index; TableName is not exposed by name, Other always
        // yields null, and any other name throws.
        if (name.equals("LastModTime")) {
            return vr.values[LAST_MOD_TIME_INDEX];
        }
        if (name.equals("LastRunTime")) {
            return vr.values[LAST_RUN_TIME_INDEX];
        }
        if (name.equals("Status")) {
            return vr.values[STATUS_INDEX];
        }
        if (name.equals("Info")) {
            return vr.values[INFO_INDEX];
        }
        if (name.equals("AffectedRows")) {
            return vr.values[AFFECTED_ROWS_INDEX];
        }
        if (name.equals("Other")) {
            return null;
        }
        throw new Exception("Unknown status table field.");
    }

    private static String serializeQuery(Query query) throws Exception {
        // Columns are cleared on the clone, not on the row's query, so the stored text leaves out
        // the column list before it is quoted.
        Query dehydrated = (Query) query.clone();
        dehydrated.setColumns(new ColumnList<QueryColumn>());
        return ReplicationUtils.quote(ReplicationUtils.toQueryText(dehydrated));
    }
}
