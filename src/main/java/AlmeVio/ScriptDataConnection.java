package AlmeVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The engine connection: it runs each statement through the script of its table or procedure.
 * A table with no script of its own is a CRM object, read and written through SYS_DATA.RSD with
 * its name as the Table input; a procedure NAME runs NAME.RSB. Scripts run through the provider
 * stack that AggregateFunctions.buildProvider builds over its op registry.
 */
public class ScriptDataConnection implements DataConnection, DataSession {
    private final ConnectionInfo info;
    private final DataProvider provider;
    private final TypeMapper2 typeMapper = new TypeMapper2();
    private final StateStore states = new StateStore();
    private StatementExecutor cache;

    public ScriptDataConnection(ConnectionInfo info) {
        this.info = info;
        this.provider = AggregateFunctions.buildProvider(info, null);
    }

    public ConnectionInfo getInfo() {
        return info;
    }

    public TypeMapper2 getTypeMapper() {
        return typeMapper;
    }

    /**
     * The rows of a table script's GET, run for this connection with the given name/value inputs.
     */
    private List<DatabaseObject> runTable(String table, String... inputs) throws ApiException {
        DatabaseObject input = new DatabaseObject();
        for (int i = 0; i + 1 < inputs.length; i += 2) {
            input.putValue(inputs[i], inputs[i + 1]);
        }
        try {
            return provider.run(ProcedureRegistry.getInstance().getScript(table + ".rsd"), "GET", input, DescribeHelper.context(info));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("", PlatformUtils.getErrorMessage(e), e);
        }
    }

    /**
     * The rsb:info row of a script (title, desc, other:*); empty when it has none.
     */
    private static DatabaseObject head(List<DatabaseObject> declared) {
        return declared.isEmpty() || !"info".equals(declared.get(0).getValue("kind")) ? new DatabaseObject() : declared.get(0);
    }

    public SchemaInfo[] getSchemas(String pattern) {
        return ColumnCollection.like(DescribeHelper.CATALOG, pattern)
                ? new SchemaInfo[] { new SchemaInfo(DescribeHelper.CATALOG, DescribeHelper.CATALOG) } : new SchemaInfo[0];
    }

    /**
     * The tables of sys_tables whose names match the pattern (and equal tableName when given),
     * of the given types when typeList is not null.
     */
    public TableMetadata[] getTables(String schema, String tablePattern, String tableName, String[] typeList) throws Exception {
        Vector<TableMetadata> tables = new Vector<TableMetadata>();
        for (DatabaseObject row : ColumnCollection.like(DescribeHelper.CATALOG, schema) ? runTable("SYS_TABLES") : new Vector<DatabaseObject>()) {
            String name = row.getValue("TableName");
            boolean typed = typeList == null;
            for (int i = 0; !typed && i < typeList.length; i++) {
                typed = typeList[i].equalsIgnoreCase(row.getValue("TableType"));
            }
            if (typed && ColumnCollection.like(name, tablePattern) && (tableName == null || tableName.equalsIgnoreCase(name))) {
                tables.add(DescribeHelper.toTable(row));
            }
        }
        return tables.toArray(new TableMetadata[tables.size()]);
    }

    /**
     * The rows of sys_tablecolumns for the matching tables and columns.
     */
    private List<DatabaseObject> columnRows(String schema, String tablePattern, String columnPattern) throws Exception {
        List<DatabaseObject> rows = new Vector<DatabaseObject>();
        for (TableMetadata table : getTables(schema, tablePattern, null, null)) {
            for (DatabaseObject row : runTable("SYS_TABLECOLUMNS", "TableName", table.getTableName())) {
                if (ColumnCollection.like(row.getValue("ColumnName"), columnPattern)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public ColumnInfo[] getColumns(String schema, String tablePattern, String columnPattern) throws Exception {
        List<DatabaseObject> rows = columnRows(schema, tablePattern, columnPattern);
        ColumnInfo[] columns = new ColumnInfo[rows.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = DescribeHelper.toColumn(rows.get(i));
        }
        return columns;
    }

    public ColumnAttribute[] getColumnAttributes(String schema, String tablePattern, String columnPattern) throws Exception {
        Vector<ColumnAttribute> found = new Vector<ColumnAttribute>();
        for (DatabaseObject row : columnRows(schema, tablePattern, columnPattern)) {
            for (String name : row.getFieldNames()) {
                if (row.getValue(name) != null) {
                    found.add(new ColumnAttribute(row.getValue("TableName"), row.getValue("ColumnName"), name, row.getValue(name)));
                }
            }
        }
        return found.toArray(new ColumnAttribute[found.size()]);
    }

    /**
     * SELECT on every column; INSERT and UPDATE where the describe says the field is createable or
     * updateable (a script's column where it is not read-only). accessType picks them by the
     * ColumnPermission bits; 0 picks all.
     */
    public ColumnPermission[] getColumnPermissions(String schema, String tablePattern, String columnPattern, int accessType) throws Exception {
        Vector<ColumnPermission> found = new Vector<ColumnPermission>();
        for (DatabaseObject row : columnRows(schema, tablePattern, columnPattern)) {
            boolean writable = !"true".equalsIgnoreCase(row.getValue("IsReadOnly"));
            String[] privileges = { "SELECT", PlatformUtils.parseBoolean(row.getValue("iscreateable"), writable) ? "INSERT" : null,
                    PlatformUtils.parseBoolean(row.getValue("isupdateable"), writable) ? "UPDATE" : null };
            for (int i = 0; i < privileges.length; i++) {
                if (privileges[i] != null && (accessType == 0 || (accessType & (1 << i)) != 0)) {
                    found.add(new ColumnPermission(row.getValue("TableName"), row.getValue("ColumnName"), privileges[i]));
                }
            }
        }
        return found.toArray(new ColumnPermission[found.size()]);
    }

    /**
     * The references from the columns of foreignTable (of every table when null) to the Id of
     * primaryTable (of any table when null).
     */
    private Vector<CrossReference> relations(String schema, String primaryTable, String foreignTable) throws Exception {
        Vector<CrossReference> found = new Vector<CrossReference>();
        for (DatabaseObject row : columnRows(schema, foreignTable, null)) {
            String table = row.getValue("TableName");
            for (String target : PlatformUtils.isNullOrEmpty(row.getValue("ReferenceTo")) ? new String[0] : row.getValue("ReferenceTo").split(",")) {
                if ((primaryTable == null || primaryTable.equalsIgnoreCase(target)) && (foreignTable == null || foreignTable.equalsIgnoreCase(table))) {
                    found.add(new CrossReference(target, "Id", table, row.getValue("ColumnName"), row.getValue("RelationshipName")));
                }
            }
        }
        return found;
    }

    public KeyRelation[] getKeyRelations(String schemaName, String primaryTable, String foreignTable) throws Exception {
        Vector<CrossReference> found = relations(schemaName, primaryTable, foreignTable);
        return found.toArray(new KeyRelation[found.size()]);
    }

    public CrossReference[] getCrossReferences(String schemaName, String primaryTable, String foreignTable) throws Exception {
        Vector<CrossReference> found = relations(schemaName, primaryTable, foreignTable);
        return found.toArray(new CrossReference[found.size()]);
    }

    /**
     * The inputs and outputs of the procedures (.RSB scripts not marked hidden) whose names match,
     * from their rsb:info; with no parameterName, an entry for each procedure itself too.
     */
    public ProcedureParameter[] getProcedureParameters(String schema, String procNamePattern, String parameterName) throws Exception {
        Vector<ProcedureParameter> found = new Vector<ProcedureParameter>();
        for (String script : ColumnCollection.like(DescribeHelper.CATALOG, schema) ? ProcedureRegistry.getInstance().getScriptNames() : new String[0]) {
            List<DatabaseObject> declared = script.endsWith(".RSB") ? ScriptRunner.info(ProcedureRegistry.getInstance().getScript(script)) : null;
            DatabaseObject head = declared == null ? null : head(declared);
            String name = head == null || PlatformUtils.isNullOrEmpty(head.getValue("title")) ? script.substring(0, script.length() - 4) : head.getValue("title").replace(" ", "");
            if (head == null || "true".equalsIgnoreCase(head.getValue("other:ishidden")) || !ColumnCollection.like(name, procNamePattern)) {
                continue;
            }
            if (parameterName == null) {
                found.add(new ProcedureParameter(name, null, "procedure", null, false, null, head.getValue("desc"), 0));
            }
            int position = 0;
            for (DatabaseObject entry : declared) {
                String kind = entry.getValue("kind");
                String parameter = entry.getValue("name");
                if (!("input".equals(kind) || "output".equals(kind)) || "*".equals(parameter)) {
                    continue;
                }
                position++;
                if (ColumnCollection.like(parameter, parameterName)) {
                    found.add(new ProcedureParameter(name, parameter, kind, entry.getValue("xs:type"),
                            "true".equalsIgnoreCase(entry.getValue("required")),
                            entry.getValue("default") != null ? entry.getValue("default") : entry.getValue("def"), entry.getValue("desc"), position));
                }
            }
        }
        return found.toArray(new ProcedureParameter[found.size()]);
    }

    public ResultSetReader2 executeBatch(PreparedQuery query, ObjectList params, int batchSize) throws Exception {
        int width = batchSize > 0 ? params.size() / batchSize : 0;
        final Vector<Integer> counts = new Vector<Integer>();
        for (int run = 0; run < batchSize; run++) {
            query.clearParameters();
            for (int i = 0; i < width; i++) {
                query.setParameter(i + 1, params.get(run * width + i).getValue());
            }
            counts.add(execute(query).getUpdateCount());
        }
        return new ResultSetReader2() {
            private int row = -1;

            public boolean next() {
                return ++row < counts.size();
            }

            public Object getObject(int column) {
                return counts.get(row);
            }
        };
    }

    public DataSession getSession() {
        return this;
    }

    public int getInt(String name, int defaultValue) {
        return PlatformUtils.parseInt(info.get(name), defaultValue);
    }

    /**
     * Checks that the statement parsed.
     */
    public PreparedQuery prepare(QueryItem query) throws Exception {
        if (query.getStatement().error != null && passthroughObject(query.getStatement()) == null) {
            throw new ApiException("SyntaxException", query.getStatement().error);
        }
        return new PreparedQuery(query);
    }

    /**
     * With QueryPassthrough a SELECT is SOQL, child sub-selects and all: a text the SQL parser did
     * not take runs on the object its SOQL reads. Null when the statement is the SQL parser's.
     */
    private String passthroughObject(SelectStatement statement) throws ApiException {
        if (statement.error == null || !PlatformUtils.toBoolean(info.get("QueryPassthrough"), false)) {
            return null;
        }
        SoqlSelect soql = new SoqlSchemaParser().parse(statement.getText());
        return soql.from.isEmpty() ? null : soql.from.get(0).getName();
    }

    public QueryResult execute(PreparedQuery query) throws Exception {
        SelectStatement statement = query.getStatement();
        List<ConstantValue> markers = statement.getParameters();
        Vector<Object> values = query.getParameters();
        for (int i = 0; i < markers.size(); i++) {
            if (i >= values.size()) {
                throw new ApiException("QueryException", "No value is set for parameter " + (i + 1) + ".");
            }
            markers.get(i).bind(values.get(i));
        }
        OpContext context = new OpContext(null, new DatabaseObject(), null);
        context.setAttribute("connection", info);
        context.setAttribute("query", statement);
        context.setAttribute("statestore", states);
        context.setAttribute("QueryPageBuffer", new PageBuffer());
        DatabaseObject input = new DatabaseObject();
        String passthrough = passthroughObject(statement);
        switch (passthrough != null ? StatementType.SELECT : statement.getStatementType()) {
            case SELECT: {
                if (passthrough == null && "INFORMATION_SCHEMA".equalsIgnoreCase(statement.getTable().getSchema())) {
                    new InformationSchemaUnsupported().execute(query.getQuery());
                }
                String table = passthrough != null ? passthrough : statement.getTable().getName();
                if (info.getBoolean("Offline", false)) {
                    return cache().query(statement, values);
                }
                String script = info.getTableScript(table);
                Vector<Object> rest = new Vector<Object>();
                if (script == null) {
                    script = ProcedureRegistry.getInstance().getScript("SYS_DATA.RSD");
                    input.putValue("Table", table);
                } else if (statement.getWhere() != null && DescribeHelper.isView(script)) {
                    // a view CreateSchema wrote takes no inputs: the driver applies the whole WHERE to the rows of its own SOQL
                    rest.add(statement.getWhere());
                } else {
                    whereInputs(statement.getWhere(), input, rest);
                }
                ColumnList columns = statement.getColumns();
                List<ColumnInfo> declared = columns.size() == 1 && columns.get(0) instanceof CountAllMarker
                        ? DescribeHelper.getTable(info, table).getColumns() : new ArrayList<ColumnInfo>();
                if (!declared.isEmpty()) {
                    // SELECT * names every field of the object's describe, or every column of the table's script
                    columns.clear();
                    for (ColumnInfo field : declared) {
                        columns.add(new ColumnRef2(input.getValue("Table") != null ? statement.getTable() : null, field.getName()));
                    }
                }
                // with QueryPassthrough the service gets the text as written and runs all of it
                LocalEvaluation local = PlatformUtils.toBoolean(info.get("QueryPassthrough"), false) ? null
                        : input.getValue("Table") != null ? LocalEvaluation.plan(info, statement) : LocalEvaluation.forScript(info, statement, rest);
                Vector<SelectStatement> sources = local == null ? null : local.getSources();
                if (sources != null) {
                    // a join the service can't run: each table is read on its own and joined here
                    Vector<QueryResult> parts = new Vector<QueryResult>();
                    for (SelectStatement source : sources) {
                        parts.add(execute(new PreparedQuery(new QueryItem(source, 0))));
                    }
                    return local.evaluate(local.join(parts),
                            result(script, new ArrayList<DatabaseObject>(), null, statement, input.getValue("Table")).getColumns());
                }
                if (local != null) {
                    context.setAttribute("query", local.getSent());
                }
                ScriptPagedResult pages = new ScriptPagedResult(provider, info, context, query.getQuery(), script, "GET",
                        input, ResultMode.ALL);
                List<DatabaseObject> rows = allRows(pages);
                PageBuffer buffer = (PageBuffer) context.getObject("QueryPageBuffer");
                if (buffer.getHeader() != null) {
                    // read through the page buffer (UseBulkAPI): the rows are the buffer's, named
                    // by its header; the script's rows only marked its pages
                    rows.clear();
                    buffer.write(buffer.getRows());
                }
                for (Object[] cells : buffer.getWritten()) {
                    DatabaseObject row = new DatabaseObject();
                    for (int i = 0; i < cells.length; i++) {
                        row.putValue(buffer.getHeader()[i], (String) cells[i]);
                    }
                    rows.add(row);
                }
                if (input.getValue("Table") == null) {
                    rows = matching(rows, input);
                }
                QueryResult live = local == null ? result(script, rows, pages.getSchemaRows(), statement, input.getValue("Table"))
                        : local.evaluate(result(script, rows, pages.getSchemaRows(), local.getSent(), input.getValue("Table")),
                                result(script, new ArrayList<DatabaseObject>(), pages.getSchemaRows(), statement, input.getValue("Table")).getColumns());
                if (info.getBoolean("AutoCache", false)) {
                    cache().store(table, live, statement.getText());
                }
                return live;
            }
            case EXEC: {
                ExecStatement exec = (ExecStatement) statement.getTarget();
                String script = ProcedureRegistry.getInstance().getScript(exec.getName() + ".rsb");
                if (script == null) {
                    throw new ApiException("QueryException", "The procedure " + exec.getName() + " does not exist.");
                }
                List<DatabaseObject> declared = ScriptRunner.info(script);
                int position = 0;
                for (ColumnRef2 parameter : exec.getParameters()) {
                    String name = parameter.getName();
                    if (name == null) {
                        name = inputName(declared, position++);
                    }
                    input.putValue(name, parameter.getValue() == null ? null : parameter.getValue().asString(null));
                }
                ScriptPagedResult pages = new ScriptPagedResult(provider, info, context, query.getQuery(), script, "GET",
                        input, ResultMode.ALL);
                return result(script, allRows(pages), pages.getSchemaRows(), null, null);
            }
            case GETDELETED: {
                String script = ProcedureRegistry.getInstance().getScript("SYS_DATA.RSD");
                input.putValue("Table", statement.getTable().getName());
                return result(script, provider.run(script, "GETDELETED", input, context), null, null, null);
            }
            case CHECKCACHE:
                return (QueryResult) ((CheckCacheStatement) statement.getTarget()).run(this, info);
            case INSERT:
            case UPSERT:
            case UPDATE:
            case DELETE:
                return write(statement, context, input);
            case CREATE:
            case ALTER:
            case DROP:
                Logger target = statement.getTarget();
                if (target instanceof CreateTableStatement || target instanceof AlterTableStatement || target instanceof DropStatement) {
                    // CREATE / ALTER / DROP TABLE run Sys_Tables' POST, MERGE and DELETE, then forget the kept describes
                    String script = ProcedureRegistry.getInstance().getScript("SYS_TABLES.RSD");
                    String method = target instanceof CreateTableStatement ? "POST" : target instanceof DropStatement ? "DELETE" : "MERGE";
                    QueryResult done = result(script, provider.run(script, method, input, context), null, null, null);
                    info.getMetadataCache("Tables").remove(null);
                    info.getMetadataCache("TableColumns").remove(null);
                    return done;
                }
            default:
                throw new ApiException("QueryException", "The statement is not supported: " + statement.getText());
        }
    }

    /**
     * Writes rows to a CRM object through SYS_DATA.RSD: the rows are staged in the connection's
     * QueryContext under the object's name (one row per VALUES row or per row of INSERT ... SELECT;
     * for UPDATE and DELETE one row per Id the WHERE selects), and the outcome of each record is
     * read back from its RESULT_TABLE: success, status code, message, type, affected (1/0),
     * CREATED/UPDATED/DELETED, id (a bulk job's: success, 1/0, status code, message, affected,
     * batch, job, object, id), or counted from the @affectedrows rows of a write that keeps none.
     */
    private QueryResult write(SelectStatement statement, OpContext context, DatabaseObject input) throws Exception {
        Logger target = statement.getTarget();
        String table = target.getTable().getName();
        StatementType kind = statement.getStatementType();
        Vector<String> names = new Vector<String>();
        Vector<String> assigned = new Vector<String>();
        for (Object item : target.getColumns()) {
            ColumnRef2 column = (ColumnRef2) item;
            names.add(column.getColumnName());
            assigned.add(column.getValue() == null ? null : column.getValue().asString(null));
        }
        Vector<Vector> rows = new Vector<Vector>();
        SelectStatement select = target instanceof InsertStatement ? ((InsertStatement) target).getSelect() : null;
        if (select != null) {
            // INSERT ... SELECT: one row per row the SELECT returns, its values in column order
            for (Vector selected : execute(new PreparedQuery(new QueryItem(select, 0))).getRows()) {
                Vector<String> row = new Vector<String>();
                for (Object value : selected) {
                    row.add(value == null ? null : value.toString());
                }
                rows.add(row);
            }
        } else if (kind == StatementType.INSERT || kind == StatementType.UPSERT) {
            rows.add(assigned);
        } else {
            names.add(0, "Id");
            for (String id : idsOf(table, target.getWhere())) {
                Vector<String> row = new Vector<String>();
                row.add(id);
                if (kind == StatementType.UPDATE) {
                    row.addAll(assigned);
                }
                rows.add(row);
            }
            if (kind == StatementType.DELETE) {
                names.setSize(1);
            }
        }
        if (rows.isEmpty()) {
            return new QueryResult(0);
        }
        QueryContext staged = info.getDataObjects();
        staged.createTable(QueryContext.RESULT_TABLE, new ColumnInfo[0]);
        ColumnInfo[] columns = new ColumnInfo[names.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnInfo(names.get(i), Types.VARCHAR, 2000);
        }
        staged.createTable(table, columns);
        for (Vector row : rows) {
            staged.addRow(table, row);
        }
        input.putValue("Table", table);
        String method = kind == StatementType.UPDATE ? "MERGE" : kind == StatementType.DELETE ? "DELETE" : "POST";
        int count = 0;
        for (DatabaseObject row : provider.run(ProcedureRegistry.getInstance().getScript("SYS_DATA.RSD"), method, input, context)) {
            // a write that keeps no per-record results tells only its count
            count += PlatformUtils.parseInt(row.getValue("@affectedrows"), 0);
        }
        BulkRowReader results = staged.getRows(new TableRef(QueryContext.RESULT_TABLE));
        Vector<String> keys = new Vector<String>();
        while (results.next()) {
            if (!"true".equalsIgnoreCase(results.getString(1))) {
                // a bulk job's row (it names its object) has 1/0 before its status code
                int at = results.getString(8) == null ? 2 : 3;
                throw new ApiException(results.getString(at), results.getString(at + 1));
            }
            count += PlatformUtils.parseInt(results.getString(5), 0);
            if ("CREATED".equalsIgnoreCase(results.getString(6))) {
                keys.add(results.getString(7));
            } else if (kind == StatementType.INSERT && results.getString(9) != null) {
                keys.add(results.getString(9));
            }
        }
        return new QueryResult(count, keys);
    }

    /**
     * The Ids of the records a WHERE selects: those it names (Id = 'x', Id IN (...)), else those a
     * SELECT Id with the same WHERE returns.
     */
    private Vector<String> idsOf(String table, BaseTask where) throws Exception {
        Vector<String> ids = new Vector<String>();
        if (where instanceof ComparisonCriteria && ((ComparisonCriteria) where).getLeft() instanceof ColumnRef
                && "Id".equalsIgnoreCase(((ColumnRef) ((ComparisonCriteria) where).getLeft()).getColumnName())) {
            ComparisonCriteria test = (ComparisonCriteria) where;
            if (test.getOperator() == CompareOp.EQUAL && test.getRight() instanceof ConstantValue) {
                ids.add(((ConstantValue) test.getRight()).asString(null));
                return ids;
            }
            if (test.getOperator() == CompareOp.IN && test.getRight() instanceof ValueList) {
                for (BaseComponent value : ((ValueList) test.getRight()).getValues()) {
                    ids.add(((ConstantValue) value).asString(null));
                }
                return ids;
            }
        }
        SelectStatement select = SelectStatement.parse("SELECT Id FROM " + table);
        select.where = where;
        QueryResult found = execute(new PreparedQuery(new QueryItem(select, 0)));
        for (Vector row : found.getRows()) {
            ids.add((String) row.get(0));
        }
        return ids;
    }

    /**
     * Hands the column = value tests of a WHERE (joined by AND) to a table's script as its
     * inputs, as in SELECT * FROM sys_tablecolumns WHERE TableName = 'Account'; the other
     * conjuncts go to rest.
     */
    private static void whereInputs(BaseComponent where, DatabaseObject input, Vector<Object> rest) {
        if (where instanceof AndOrCondition && ((AndOrCondition) where).getOperator() == LogicalOp.And) {
            whereInputs(((AndOrCondition) where).getLeft(), input, rest);
            whereInputs(((AndOrCondition) where).getRight(), input, rest);
        } else if (where instanceof ComparisonCriteria) {
            ComparisonCriteria test = (ComparisonCriteria) where;
            if (test.getOperator() == CompareOp.EQUAL && test.getLeft() instanceof ColumnRef
                    && test.getRight() instanceof ConstantValue) {
                input.putValue(((ColumnRef) test.getLeft()).getColumnName(), ((ConstantValue) test.getRight()).asString(null));
            } else {
                rest.add(test);
            }
        } else if (where != null) {
            rest.add(where);
        }
    }

    /**
     * The rows of a table script that agree with the column = value tests of the WHERE (its
     * inputs) on the columns they hold; a script may return more than was asked.
     */
    private static List<DatabaseObject> matching(List<DatabaseObject> rows, DatabaseObject tests) {
        List<DatabaseObject> kept = new ArrayList<DatabaseObject>();
        for (DatabaseObject row : rows) {
            boolean agrees = true;
            for (String name : tests.getFieldNames()) {
                String value = row.getValue(name);
                agrees &= value == null || value.equalsIgnoreCase(tests.getValue(name));
            }
            if (agrees) {
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * The name of the script's input at a position, for a parameter given without a name.
     */
    private static String inputName(List<DatabaseObject> declared, int position) throws ApiException {
        int index = 0;
        for (DatabaseObject entry : declared) {
            if ("input".equals(entry.getValue("kind")) && index++ == position) {
                return entry.getValue("name");
            }
        }
        throw new ApiException("QueryException", "The procedure takes no parameter " + (position + 1) + ".");
    }

    /**
     * The rows of every page of a result.
     */
    private static List<DatabaseObject> allRows(ScriptPagedResult pages) throws Exception {
        List<DatabaseObject> rows = new ArrayList<DatabaseObject>(pages.getRows());
        while (pages.hasMore()) {
            pages.reset();
            rows.addAll(pages.getRows());
        }
        return rows;
    }

    /**
     * The rows a script pushed, as a result. The columns are the schema rows an operation gave
     * (@isschema: ColumnName, DataTypeName), else the script's declared columns (attr) or
     * outputs, else the names the rows hold; a select list picks and names them. A CRM object's
     * columns take their types from its describe data.
     */
    private QueryResult result(String script, List<DatabaseObject> rows, List<DatabaseObject> schema,
            SelectStatement select, String object) throws Exception {
        Vector<String> names = new Vector<String>();
        Hashtable<String, String> types = new Hashtable<String, String>();
        if (schema != null) {
            for (DatabaseObject entry : schema) {
                names.add(entry.getValue("ColumnName"));
                types.put(entry.getValue("ColumnName").toLowerCase(), PlatformUtils.valueOrDefault(entry.getValue("DataTypeName"), "string"));
            }
        }
        if (names.isEmpty() && object == null) {
            for (DatabaseObject entry : ScriptRunner.info(script)) {
                if (("attr".equals(entry.getValue("kind")) || "output".equals(entry.getValue("kind"))) && !"*".equals(entry.getValue("name"))) {
                    names.add(entry.getValue("name"));
                    types.put(entry.getValue("name").toLowerCase(), PlatformUtils.valueOrDefault(entry.getValue("xs:type"), "string"));
                }
            }
        }
        FieldTable fields = object == null || !names.isEmpty() ? null : DescribeHelper.getTable(info, object);
        if (names.isEmpty()) {
            if (fields != null) {
                for (ColumnInfo field : fields.getColumns()) {
                    names.add(field.getName());
                }
            }
            for (DatabaseObject row : rows) {
                for (String name : row.getFieldNames()) {
                    if (!containsIgnoreCase(names, name) && !name.startsWith("@") && !name.equalsIgnoreCase("rows@next")) {
                        names.add(name);
                    }
                }
            }
        }
        Vector<String> labels = new Vector<String>(names);
        if (select != null && schema == null && !(select.getColumns().size() == 1 && select.getColumns().get(0) instanceof CountAllMarker)) {
            names.clear();
            labels.clear();
            for (Object item : select.getColumns()) {
                TableReference column = (TableReference) item;
                if (column instanceof FunctionField) {
                    FunctionField function = (FunctionField) column;
                    names.add(function.getAlias() != null ? function.getAlias() : ColumnAttributes.functionKey(function));
                    if (function.getName().equalsIgnoreCase("COUNT")) {
                        types.put(names.lastElement().toLowerCase(), "int");
                    }
                } else {
                    names.add(column instanceof ColumnRef ? ((ColumnRef) column).getQualifiedName() : column.getOutputName());
                }
                labels.add(column.getOutputName());
            }
        }
        ColumnInfo[] columns = new ColumnInfo[names.size()];
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo field = fields == null ? null : fields.getColumn(names.get(i));
            if (field != null) {
                columns[i] = field;
            } else {
                String type = PlatformUtils.valueOrDefault(types.get(names.get(i).toLowerCase()), "string");
                columns[i] = TypeMapper.createField(null, null, object, names.get(i), "2000", 0, type, false, true, null,
                        "", labels.get(i), null, false, null, false);
            }
            columns[i].setLabel(labels.get(i));
        }
        Vector<Vector> data = new Vector<Vector>();
        ColumnConverter converter = new ColumnConverter();
        for (DatabaseObject row : rows) {
            Vector<Object> values = new Vector<Object>();
            for (int i = 0; i < columns.length; i++) {
                String text = value(row, names.get(i));
                Object typed = text;
                try {
                    typed = text == null || text.length() == 0 ? null : converter.convert(text, columns[i].getType(), -1);
                } catch (RuntimeException e) {
                    // a value the column's type does not read stays text
                }
                values.add(typed);
            }
            data.add(values);
        }
        return new QueryResult(columns, data);
    }

    /**
     * The value of a column in a row: by its name, else (for Table.Column) by the name without
     * the table, or as a subquery's field (Relationship_Table.Column).
     */
    static String value(DatabaseObject row, String name) {
        String value = row.getValue(name);
        int dot = name.indexOf('.');
        if (value == null && dot > 0) {
            value = row.getValue(name.substring(dot + 1));
            for (String field : row.getFieldNames()) {
                if (value == null && field.toLowerCase().endsWith("_" + name.toLowerCase())) {
                    value = row.getValue(field);
                }
            }
        }
        return value;
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String known : names) {
            if (known.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public void closeStatement(PreparedQuery query) {
    }

    /**
     * Whether the connection allows an operation beyond the standard ones: 64 is CHECKCACHE,
     * allowed where a cache database is set (AutoCache, CacheLocation or CacheConnection).
     */
    public boolean supports(int capability) {
        return capability == 64 && (info.getBoolean("AutoCache", false) || info.get("CacheLocation") != null || info.get("CacheConnection") != null);
    }

    /**
     * The cache database, opened on first use.
     */
    private StatementExecutor cache() throws Exception {
        if (cache == null) {
            cache = new StatementExecutor(info);
        }
        return cache;
    }

    public void close() throws Exception {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }
}
