package AlmeVio;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cache database of a connection (AutoCache, Offline): the database CacheConnection names,
 * reached through the JDBC driver CacheDriver names, else an embedded database in a file under the
 * CacheLocation folder. A table's SELECT leaves its rows there in a table of the same name.
 */
class StatementExecutor {
    private final ConnectionConfig info;
    private final Connection connection;

    StatementExecutor(ConnectionConfig info) throws Exception {
        this.info = info;
        final String driver = info.getString("CacheDriver");
        if (!PlatformUtils.isNullOrEmpty(info.getString("CacheConnection"))) {
            connection = new DriverProviderBase() {
                public String getDriverClassName() {
                    return driver;
                }

                protected DriverProvider newInstance() {
                    return this;
                }
            }.connect(info.getString("CacheConnection"));
        } else {
            String file = new java.io.File(info.getFolder("CacheLocation"), "cache").getAbsolutePath();
            connection = DriverManager.getConnection("jdbc:h2:file:" + file + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        }
    }

    /**
     * The columns of a table of the cache, its name read ignoring case; none when it has no such
     * table.
     */
    public ColumnInfo[] getColumns(Object catalog, Object schema, Object table) throws SQLException {
        Vector<ColumnInfo> found = new Vector<ColumnInfo>();
        DatabaseMetaData meta = connection.getMetaData();
        try (ResultSet rs = meta.getColumns(catalog != null ? (String) catalog : connection.getCatalog(), (String) schema, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase((String) table)) {
                    found.add(new ColumnInfo(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
                            rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")));
                }
            }
        }
        return found.toArray(new ColumnInfo[found.size()]);
    }

    /**
     * Writes the rows of a SELECT to the cache's table of that name, matched by their Id: a cached
     * row takes the new values of the columns selected, the others are added; the table and its
     * missing columns are added first. Rows without an Id (COUNT(*), ...) are not kept. Names are
     * quoted, as a table may be named User.
     */
    void store(String table, QueryResult result, String query) throws Exception {
        ColumnInfo[] columns = result.getColumns();
        int key = indexOf(columns, "Id");
        if (key < 0) {
            return;
        }
        ColumnInfo[] cached = getColumns(null, null, table);
        String quote = connection.getMetaData().getIdentifierQuoteString();
        String name = quote + (cached.length > 0 ? cached[0].getTableName() : table) + quote;
        StringBuilder create = new StringBuilder();
        StringBuilder set = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            String column = quote + columns[i].getLabel() + quote + " " + typeOf(columns[i]);
            if (cached.length > 0 && indexOf(cached, columns[i].getLabel()) < 0) {
                run("ALTER TABLE " + name + " ADD " + column);
            }
            create.append(i == 0 ? "" : ", ").append(column);
            set.append(i == 0 ? "" : ", ").append(quote + columns[i].getLabel() + quote + " = ?");
            marks.append(i == 0 ? "?" : ", ?");
        }
        if (cached.length == 0) {
            run("CREATE TABLE " + name + " (" + create + ")");
        }
        try (PreparedStatement update = connection.prepareStatement("UPDATE " + name + " SET " + set + " WHERE " + quote + "Id" + quote + " = ?");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO " + name + " (" + set.toString().replace(" = ?", "") + ") VALUES (" + marks + ")")) {
            for (Vector row : result.getRows()) {
                for (int i = 0; i < columns.length; i++) {
                    update.setObject(i + 1, row.get(i));
                    insert.setObject(i + 1, row.get(i));
                }
                update.setObject(columns.length + 1, row.get(key));
                if (update.executeUpdate() == 0) {
                    insert.executeUpdate();
                }
            }
        }
        record(table, query, result.getRows().size());
    }

    /**
     * The position of a column by its label, ignoring case; -1 when there is none.
     */
    static int indexOf(ColumnInfo[] columns, String label) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getLabel().equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records a table's run in the status table (CDATA_SYNC_STATUS), keyed by its _id; the status
     * of an older layout moves to the latest first.
     */
    private void record(String table, String query, int rows) throws Exception {
        TableInfo key = new TableInfo();
        key.keyColumn = "_id";
        SyncContext job = new SyncContext(table);
        SyncStatusManager manager = new SyncStatusManager(info, this, key);
        manager.syncStatus(job, table, table);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        StatusRecord status = new StatusRecord(ReplicationStatusTable.COLUMNS,
                new Object[] { ReplicateIds.combineId(table, table, table), table, table, table, query, now, now, "S", null, rows, null });
        manager.writeStatus(manager.findStatusHandler(manager.statusTable), status, job, table, table);
    }

    /**
     * The type of a cache column for a result's column; text of more than 255 characters is TEXT.
     */
    static String typeOf(ColumnInfo column) {
        switch (column.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DECIMAL(38, " + column.getScale() + ")";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "DATETIME(3)";
            default:
                return column.getColumnSize() > 0 && column.getColumnSize() <= 255 ? "VARCHAR(" + column.getColumnSize() + ")" : "TEXT";
        }
    }

    /**
     * Answers a SELECT from the cache (Offline) with the values of its ? markers.
     */
    QueryResult query(SelectStatement select, List<Object> values) throws SQLException {
        String table = select.getTable().getName();
        if (getColumns(null, null, table).length == 0) {
            throw new ApiException("CacheException", "The table {0} is not in the cache.", table);
        }
        try (PreparedStatement statement = connection.prepareStatement(select.getText())) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            ResultSet rs = statement.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            ColumnInfo[] columns = new ColumnInfo[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new ColumnInfo(meta.getColumnLabel(i + 1), meta.getColumnType(i + 1), meta.getPrecision(i + 1));
            }
            Vector<Vector> rows = new Vector<Vector>();
            while (rs.next()) {
                Vector<Object> row = new Vector<Object>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new QueryResult(columns, rows);
        }
    }

    /**
     * Prepares a statement whose values are given by name (@p1, ...).
     */
    PreparedCommand prepare(QueryItem query) throws SQLException {
        Vector<String> names = new Vector<String>();
        Matcher marker = Pattern.compile("@(\\w+)").matcher(query.getSql());
        while (marker.find()) {
            names.add(marker.group(1));
        }
        return new PreparedCommand(connection.prepareStatement(marker.replaceAll("?")), names);
    }

    /**
     * Runs a prepared statement with the values of its markers, named with or without '@'.
     */
    CommandResult execute(PreparedCommand command, ObjectList params, int timeout) throws SQLException {
        for (int i = 0; command.names.isEmpty() && params != null && i < params.size(); i++) {
            command.statement.setObject(i + 1, params.get(i).getValue());
        }
        for (int i = 0; i < command.names.size(); i++) {
            for (ColumnValue param : params == null ? new ObjectList() : params) {
                if (param.getName().replace("@", "").equals(command.names.get(i))) {
                    command.statement.setObject(i + 1, param.getValue());
                }
            }
        }
        command.statement.setQueryTimeout(timeout);
        return new CommandResult(command.statement.execute() ? command.statement.getResultSet() : null);
    }

    /**
     * Runs a statement that takes no values (CREATE, DROP).
     */
    void run(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    void close() throws SQLException {
        connection.close();
    }
}
