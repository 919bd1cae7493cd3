package AlmeVio;

import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the SQL text of CREATE TABLE, INSERT and UPDATE trees for the cache database (their
 * column types are already the cache database's, SchemaUtils), and builds CHECKCACHE's report.
 */
class SqlBuilder {
    private final ScriptDataConnection provider;
    private ParameterStyle style = ParameterStyle.POSITIONAL;

    /**
     * A builder whose provider gives the service's rows for CHECKCACHE.
     */
    SqlBuilder(ScriptDataConnection provider) {
        this.provider = provider;
    }

    static SqlBuilder newInstance() {
        return new SqlBuilder(null);
    }

    /**
     * A builder for a dialect; the statements it writes read the same in each.
     */
    static SqlBuilder forDialect(String dialect) {
        return newInstance();
    }

    void setParameterStyle(ParameterStyle style) {
        this.style = style;
    }

    String build(CreateTableStatement create) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(create.getTable().i()).append(" (");
        for (int i = 0; i < create.getColumns().size(); i++) {
            ColumnDef column = (ColumnDef) create.getColumns().get(i);
            sql.append(i == 0 ? "" : ", ").append(column.name).append(' ').append(column.typeName);
        }
        return sql.append(')').toString();
    }

    String build(InsertStatement insert) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Object item : insert.getColumns()) {
            ColumnRef2 column = (ColumnRef2) item;
            names.append(names.length() == 0 ? "" : ", ").append(column.getColumnName());
            values.append(values.length() == 0 ? "" : ", ").append(value(column.getValue()));
        }
        return "INSERT INTO " + insert.getTable().i() + " (" + names + ") VALUES (" + values + ")";
    }

    /**
     * UPDATE t SET a = x, ...: a WHERE of one comparison is written with it.
     */
    String build(UpdateStatement update) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(update.getTable().i()).append(" SET ");
        for (int i = 0; i < update.getColumns().size(); i++) {
            ColumnRef2 column = (ColumnRef2) update.getColumns().get(i);
            sql.append(i == 0 ? "" : ", ").append(column.getColumnName()).append(" = ").append(value(column.getValue()));
        }
        if (update.getWhere() instanceof ComparisonCriteria) {
            ComparisonCriteria test = (ComparisonCriteria) update.getWhere();
            sql.append(" WHERE ").append(test.getLeftName()).append(' ').append(test.getOperatorSymbol()).append(' ')
                    .append(value((ConstantValue) test.getRight()));
        }
        return sql.toString();
    }

    /**
     * CHECKCACHE t: the records of t whose cached row differs from the service's, with the Status
     * Added (not cached), Deleted (gone from the service) or Changed, and the cached columns that differ.
     * Records are matched by their Id.
     */
    ResultSetReader2 build(Logger statement, ConnectionConfig settings) throws Exception {
        String sql = "SELECT * FROM " + statement.getTable().getName();
        StatementExecutor cache = new StatementExecutor(settings);
        QueryResult cached;
        try {
            cached = cache.query(SelectStatement.parse(sql), new Vector<Object>());
        } finally {
            cache.close();
        }
        // the service's rows are only compared: AutoCache is off while they are read, so they are not stored
        String autoCache = provider.getInfo().get("AutoCache");
        provider.getInfo().set("AutoCache", null);
        QueryResult live;
        try {
            live = provider.execute(new PreparedQuery(new QueryItem(SelectStatement.parse(sql), 0)));
        } finally {
            provider.getInfo().set("AutoCache", autoCache);
        }
        int cachedId = StatementExecutor.indexOf(cached.getColumns(), "Id");
        int liveId = StatementExecutor.indexOf(live.getColumns(), "Id");
        Hashtable<String, Vector> kept = new Hashtable<String, Vector>();
        for (Vector row : cached.getRows()) {
            kept.put(String.valueOf(row.get(cachedId)), row);
        }
        Vector<Vector> report = new Vector<Vector>();
        for (Vector row : live.getRows()) {
            Vector was = kept.remove(String.valueOf(row.get(liveId)));
            StringBuilder changed = new StringBuilder();
            for (int i = 0; was != null && i < live.getColumns().length; i++) {
                int at = StatementExecutor.indexOf(cached.getColumns(), live.getColumns()[i].getLabel());
                if (at >= 0 && !String.valueOf(row.get(i)).equals(String.valueOf(was.get(at)))) {
                    changed.append(changed.length() == 0 ? "" : ", ").append(live.getColumns()[i].getLabel());
                }
            }
            if (was == null || changed.length() > 0) {
                report.add(new Vector<Object>(Arrays.asList(String.valueOf(row.get(liveId)), was == null ? "Added" : "Changed", changed.toString())));
            }
        }
        for (String id : kept.keySet()) {
            report.add(new Vector<Object>(Arrays.asList(id, "Deleted", "")));
        }
        return new QueryResult(new ColumnInfo[] { new ColumnInfo("Id", Types.VARCHAR, 255), new ColumnInfo("Status", Types.VARCHAR, 10),
                new ColumnInfo("Columns", Types.VARCHAR, 4000) }, report);
    }

    private String value(ConstantValue value) {
        return value.isParameter() && style == ParameterStyle.POSITIONAL ? "?" : value.toString();
    }
}
