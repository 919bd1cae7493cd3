package AlmeVio;

import java.util.Hashtable;

/**
 * Helpers that carry connection settings into an operation's inputs and read a statement's
 * conditions.
 */
public class DescribeHelper {
    /**
     * The constant a condition tree sets a column to ("column = constant" under AND), as text;
     * null when there is none (a SOQL input given in the WHERE clause, for one).
     */
    public static String getAttribute(Object source, String column) throws ApiException {
        ContentValue found = getAttribute(source, column, false);
        return found == null ? null : ((ComparisonCriteria) found).getLeft().getValue().asString(null);
    }

    /**
     * The size attributes of a column in a table script (columnsize, and precision and scale for
     * numbers), without its type.
     */
    public static String buildTypeAttributes(int sqlType, int size, int precision, int scale) {
        return ColumnAttributes.typeAttributes(sqlType, size, precision, scale).replaceFirst(" xs:type='[^']*'", "");
    }

    /**
     * The catalog and the schema of every table.
     */
    static final String CATALOG = SalesforceDriverInfo.PRODUCT_NAME;

    /**
     * The table an operation is asked about: the input TableName, else the input that
     * PushTableNameAs names; null when there is none.
     */
    static String tableName(RequestContext context) throws ApiException {
        String table = context.getValue("TableName");
        if (PlatformUtils.isNullOrEmpty(table) && !PlatformUtils.isNullOrEmpty(context.getValue("PushTableNameAs"))) {
            table = context.getValue(context.getValue("PushTableNameAs"));
        }
        return PlatformUtils.isNullOrEmpty(table) ? null : table;
    }

    /**
     * Commits a copy of each row (kept rows stay as they are) as the context's output.
     */
    static void emit(RequestContext context, java.util.List<DatabaseObject> rows) throws ApiException {
        for (DatabaseObject row : rows) {
            DatabaseObject copy = new DatabaseObject();
            for (String name : row.getFieldNames()) {
                copy.setAttribute(name, row.getCount(name) > 1 ? values(row, name) : row.getValue(name));
            }
            context.setCurrentRow(copy);
            context.acceptRow();
        }
    }

    private static java.util.Vector<String> values(DatabaseObject row, String name) {
        java.util.Vector<String> list = new java.util.Vector<String>();
        for (int i = 0; i < row.getCount(name); i++) {
            list.add(row.getValue(name, i));
        }
        return list;
    }

    /**
     * The connection's cache of one kind of describe answer, or null without a connection.
     */
    private static SessionVariables cache(RequestContext context, String kind) {
        Object info = context.getObject("connection");
        return info instanceof ConnectionInfo ? ((ConnectionInfo) info).getMetadataCache(kind) : null;
    }

    /**
     * Runs an operation under the context (with the connection's login inputs when no inputs are
     * given) and returns the rows it commits.
     */
    private static java.util.List<DatabaseObject> run(RequestContext context, SchemaCreator2 operation, DatabaseObject inputs)
            throws ApiException {
        if (inputs == null) {
            inputs = new DatabaseObject();
            SessionHelper.populateProperties(context, inputs);
        }
        final java.util.List<DatabaseObject> rows = new java.util.Vector<DatabaseObject>();
        ResultListener listener = new ResultListener() {
            public void addResponse(OutputRow row) {
                rows.add((DatabaseObject) row);
            }
        };
        try {
            context.execute(operation, inputs, listener);
        } catch (ApiException e) {
            // a session the service refused is started again once, as NameMapper's calls do; the inputs,
            // filled before the connection's first sign-in, first take the session it refused
            if (!PlatformUtils.errorMessage(e).contains("INVALID_SESSION_ID")) {
                throw e;
            }
            SessionHelper.populateProperties(context, inputs);
            if (!SessionHelper.initiateSessionIfNeeded(0, (ApiConnection) context.getObject("connection"), context, inputs)) {
                throw e;
            }
            SessionHelper.populateProperties(context, inputs);
            context.execute(operation, inputs, listener);
        }
        return rows;
    }

    private static DatabaseObject tableRow(String name, String type, String label) {
        DatabaseObject row = new DatabaseObject();
        row.putValue("Id", name);
        row.putValue("CatalogName", CATALOG);
        row.putValue("SchemaName", CATALOG);
        row.putValue("TableName", name);
        row.putValue("TableType", type);
        row.putValue("DisplayName", label);
        row.putValue("InternalName", name);
        return row;
    }

    /**
     * The tables, kept for the connection once listed: the service's objects (describeGlobal) as
     * TABLE, then the tables of the built-in scripts (by their titles) as VIEW, or SYSTEM TABLE for
     * SYS_*, then those the scripts in the Location folder define (by their file names; VIEW for a
     * view of a SOQL query). Built-in scripts that declare no columns, or are marked hidden or
     * internal, are left out.
     */
    @SuppressWarnings("unchecked")
    static java.util.List<DatabaseObject> describeTables(RequestContext context) throws ApiException {
        SessionVariables cache = cache(context, "Tables");
        java.util.List kept = cache == null ? null : cache.get(null);
        if (kept != null) {
            return kept;
        }
        java.util.List<DatabaseObject> rows = new java.util.Vector<DatabaseObject>();
        for (DatabaseObject found : run(context, new DescribeGlobalCommand(), null)) {
            DatabaseObject row = tableRow(found.getValue("tablename"), "TABLE", found.getValue("label"));
            row.putValue("DisplayNamePlural", found.getValue("labelPlural"));
            row.putValue("SupportGetDeleted", found.getValue("supportgetdeleted"));
            row.putValue("Queryable", found.getValue("queryable"));
            rows.add(row);
        }
        for (String name : ProcedureRegistry.getInstance().getScriptNames()) {
            if (!name.endsWith(".RSD")) {
                continue;
            }
            java.util.List<DatabaseObject> info = ScriptRunner.info(ProcedureRegistry.getInstance().getScript(name));
            boolean columns = false;
            for (DatabaseObject entry : info) {
                columns |= "attr".equals(entry.getValue("kind"));
            }
            DatabaseObject head = info.get(0);
            if (columns && !"true".equalsIgnoreCase(head.getValue("other:ishidden"))
                    && !"true".equalsIgnoreCase(head.getValue("other:isinternal"))) {
                String title = PlatformUtils.isNullOrEmpty(head.getValue("title")) ? name.substring(0, name.length() - 4) : head.getValue("title");
                rows.add(tableRow(title, name.startsWith("SYS_") ? "SYSTEM TABLE" : "VIEW", head.getValue("desc")));
            }
        }
        Object connection = context.getObject("connection");
        java.io.File[] files = connection instanceof ConnectionConfig ? new java.io.File(((ConnectionConfig) connection).getLocation()).listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            String file = files[i].getName();
            String name = file.toLowerCase().endsWith(".rsd") ? file.substring(0, file.length() - 4) : null;
            boolean listed = name == null;
            for (DatabaseObject row : rows) {
                listed |= row.getValue("TableName").equalsIgnoreCase(name);
            }
            if (!listed) {
                String script = PlatformUtils.readFile(files[i].getPath());
                rows.add(tableRow(name, isView(script) ? "VIEW" : "TABLE", ScriptRunner.info(script).get(0).getValue("desc")));
            }
        }
        if (cache != null) {
            for (DatabaseObject row : rows) {
                cache.put(row.getValue("TableName"), row);
            }
            cache.state = CacheState.Full;
        }
        return rows;
    }

    /**
     * Whether a table's script is a view CreateSchema wrote: it reads the rows of its own SOQL (Query).
     */
    static boolean isView(String script) {
        return script.contains("<api:set attr='Query'");
    }

    /**
     * The column rows of a table, kept for the connection once described: from the rsb:info of
     * the table's own script, else from the service's describeSObject.
     */
    @SuppressWarnings("unchecked")
    static java.util.List<DatabaseObject> describeColumns(RequestContext context, String table) throws ApiException {
        SessionVariables cache = cache(context, "TableColumns");
        java.util.List kept = cache == null ? null : cache.get(table);
        if (kept != null && kept.size() > 0) {
            return (java.util.List<DatabaseObject>) kept.get(0);
        }
        java.util.List<DatabaseObject> rows = new java.util.Vector<DatabaseObject>();
        Object connection = context.getObject("connection");
        String script = connection instanceof ConnectionConfig ? ((ConnectionConfig) connection).getTableScript(table)
                : ProcedureRegistry.getInstance().getScript(table + ".rsd");
        if (script != null) {
            for (DatabaseObject entry : ScriptRunner.info(script)) {
                if ("attr".equals(entry.getValue("kind"))) {
                    DatabaseObject row = columnRow(table, entry.getValue("name"), entry.getValue("xs:type"));
                    row.putValue("IsKey", String.valueOf("true".equalsIgnoreCase(entry.getValue("key"))));
                    row.putValue("IsReadOnly", String.valueOf(!"false".equalsIgnoreCase(entry.getValue("readonly"))));
                    row.putValue("IsNullable", String.valueOf(!"true".equalsIgnoreCase(entry.getValue("required"))));
                    row.putValue("Description", entry.getValue("desc"));
                    row.putValue("Length", entry.getValue("columnsize"));
                    // the service's type, by which a filter's value is written: text and timestamps as it names them
                    int type = TypeMapper.getTypeCode(entry.getValue("xs:type"));
                    row.putValue("int_DSType", type == java.sql.Types.VARCHAR ? "string" : type == java.sql.Types.TIMESTAMP ? "datetime" : entry.getValue("xs:type"));
                    rows.add(row);
                }
            }
        } else {
            DatabaseObject inputs = new DatabaseObject();
            SessionHelper.populateProperties(context, inputs);
            inputs.putValue("objectname", table);
            for (DatabaseObject field : run(context, new DescribeObjectOperation(), inputs)) {
                rows.add(fieldRow(table, field));
            }
        }
        if (cache != null) {
            cache.put(table, rows);
        }
        return rows;
    }

    private static DatabaseObject columnRow(String table, String name, String type) {
        DatabaseObject row = new DatabaseObject();
        row.putValue("CatalogName", CATALOG);
        row.putValue("SchemaName", CATALOG);
        row.putValue("TableName", table);
        row.putValue("ColumnName", name);
        row.putValue("SystemDataType", PlatformUtils.isNullOrEmpty(type) ? "string" : type);
        return row;
    }

    /**
     * A column row from a describeSObject field: the field's own values, the system table's
     * columns, and the attributes SoqlBuilder, SoqlQueryHandler and NameMapper read.
     */
    private static DatabaseObject fieldRow(String table, DatabaseObject field) {
        DatabaseObject row = new DatabaseObject();
        for (String name : field.getFieldNames()) {
            row.setAttribute(name, values(field, name));
        }
        String name = field.getValue("name");
        String type = field.getValue("type");
        String[][] same = { { "TableName", table }, { "CatalogName", CATALOG }, { "SchemaName", CATALOG },
                { "ColumnName", name }, { "SystemDataType", type }, { "IsKey", String.valueOf("id".equals(type)) },
                { "IsReadOnly", String.valueOf(!"true".equals(field.getValue("createable")) && !"true".equals(field.getValue("updateable"))) },
                { "IsNullable", field.getValue("nillable") }, { "IsDBGenerated", field.getValue("defaultedOnCreate") },
                { "Description", field.getValue("inlineHelpText") }, { "DisplayName", field.getValue("label") },
                { "InternalName", name }, { "internal", name }, { "SalesforceType", type }, { "sf_type", type },
                { "int_DSType", field.getValue("soapType") }, { "iscreateable", field.getValue("createable") },
                { "isupdateable", field.getValue("updateable") }, { "iscurrency", String.valueOf("currency".equals(type)) },
                { "IsPolymorphic", String.valueOf(field.getCount("referenceTo") > 1 || "true".equals(field.getValue("polymorphicForeignKey"))) },
                { "isaddresscompoundfield", String.valueOf("address".equals(type)) },
                { "compoundfieldname", field.getValue("compoundFieldName") }, { "xmlcompoundfieldname", field.getValue("compoundFieldName") },
                { "Length", !"0".equals(field.getValue("length")) ? field.getValue("length")
                        : "int".equals(type) ? field.getValue("digits") : field.getValue("precision") } };
        for (String[] pair : same) {
            row.putValue(pair[0], pair[1]);
        }
        row.putValue("ReferenceTo", String.join(",", values(field, "referenceTo")));
        row.setAttribute("picklist_value", values(field, "picklistValues_value"));
        row.setAttribute("picklist_label", values(field, "picklistValues_label"));
        row.setAttribute("picklist_isactive", values(field, "picklistValues_active"));
        row.setAttribute("picklist_isdefault", values(field, "picklistValues_defaultValue"));
        return row;
    }

    /**
     * A column description from a column row; every value of the row is a property too.
     */
    static ColumnInfo toColumn(DatabaseObject row) {
        ColumnInfo column = TypeMapper.createField(row.getValue("CatalogName"), row.getValue("SchemaName"),
                row.getValue("TableName"), row.getValue("ColumnName"), row.getValue("Length"),
                PlatformUtils.parseInt(row.getValue("scale"), 0), row.getValue("SystemDataType"),
                "true".equalsIgnoreCase(row.getValue("IsKey")), !"false".equalsIgnoreCase(row.getValue("IsNullable")), null,
                row.getValue("Description"), row.getValue("DisplayName"), row.getValue("ReferenceTo"),
                "true".equalsIgnoreCase(row.getValue("IsReadOnly")), null, false);
        column.setReference("reference".equalsIgnoreCase(row.getValue("sf_type")));
        for (String name : row.getFieldNames()) {
            column.setProperty(name, row.getValue(name));
        }
        return column;
    }

    /**
     * A table description from a table row; every value of the row is extra information too.
     */
    static TableMetadata toTable(DatabaseObject row) {
        java.util.List<String[]> extra = new java.util.Vector<String[]>();
        for (String name : row.getFieldNames()) {
            if (row.getValue(name) != null) {
                extra.add(new String[] { name, row.getValue(name) });
            }
        }
        return new TableMetadata(row.getValue("CatalogName"), row.getValue("SchemaName"), row.getValue("TableName"),
                row.getValue("TableType"), row.getValue("DisplayName"), null, false, extra);
    }

    /**
     * The columns of a table, as SoqlQueryHandler and SoqlBuilder read them.
     */
    public static FieldTable describeTable(RequestContext context, String table) throws ApiException {
        java.util.List<DatabaseObject> rows = describeColumns(context, table);
        ColumnInfo[] columns = new ColumnInfo[rows.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = toColumn(rows.get(i));
        }
        return new FieldTable(columns);
    }

    public static FieldTable getTable(ConnectionInfo info, String table) throws ApiException {
        return describeTable(context(info), table);
    }

    /**
     * The tables whose names match a pattern (% and _; null for all).
     */
    static TableMetadata[] getTables(ConnectionInfo info, String pattern) throws ApiException {
        java.util.List<TableMetadata> tables = new java.util.Vector<TableMetadata>();
        for (DatabaseObject row : describeTables(context(info))) {
            if (ColumnCollection.like(row.getValue("TableName"), pattern)) {
                tables.add(toTable(row));
            }
        }
        return tables.toArray(new TableMetadata[tables.size()]);
    }

    /**
     * A context to run operations in on behalf of a connection.
     */
    static OpContext context(ConnectionInfo info) throws ApiException {
        OpContext context = new OpContext(null, new DatabaseObject(), null);
        context.setAttribute("connection", info);
        return context;
    }

    /**
     * Connection properties copied to the inputs of the same meaning that HttpRequest reads.
     */
    private static final String[][] OPTIONS = {{"SSLServerCert", "sslcert"}, {"Timeout", "timeout"},
            {"ProxyServer", "proxy_server"}, {"ProxyPort", "proxy_port"}, {"ProxyUser", "proxy_user"}, {"ProxyPassword", "proxy_password"},
            {"ProxyAuthScheme", "proxy_authscheme"}, {"ProxyExceptions", "proxy_exceptions"}, {"ProxyAutoDetect", "proxy_autodetect"},
            {"FirewallType", "firewall_type"}, {"FirewallServer", "firewall_server"}, {"FirewallPort", "firewall_port"},
            {"FirewallUser", "firewall_user"}, {"FirewallPassword", "firewall_password"}, {"Logfile", "logfile"}};

    /**
     * Copies the transport settings of the connection into the row, and each name=value of its
     * Other property as the input "other:name".
     */
    public static void applyOptions(OutputRow row, ConnectionContext props) {
        for (String[] option : OPTIONS) {
            if (!PlatformUtils.isBlank(props.get(option[0]))) {
                row.putValue(option[1], props.get(option[0]));
            }
        }
        if (!PlatformUtils.isBlank(props.get("Other"))) {
            Hashtable other = parseProperties(props.get("Other"));
            for (Object name : other.keySet()) {
                row.putValue("other:" + name, (String) other.get(name));
            }
        }
    }

    /**
     * Reads "name=value" pairs separated by semicolons or line breaks; quotes around a value are
     * dropped.
     */
    public static Hashtable parseProperties(String text) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        for (String pair : text.split("[;\\r\\n]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1).trim();
                if (value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }
                result.put(pair.substring(0, eq).trim(), value);
            }
        }
        return result;
    }

    /**
     * Finds, in a condition tree joined by AND, the test "column = constant" and returns it as the
     * constant condition "constant = true", whose value says whether the statement asks for the
     * column to be true. Null when there is no such test, or an ApiException when one is required.
     */
    public static ContentValue getAttribute(Object source, String column, boolean required) throws ApiException {
        ContentValue found = null;
        if (source instanceof AndOrCondition && ((AndOrCondition) source).getOperator() == LogicalOp.And) {
            found = getAttribute(((AndOrCondition) source).getLeft(), column, false);
            if (found == null) {
                found = getAttribute(((AndOrCondition) source).getRight(), column, false);
            }
        } else if (source instanceof ComparisonCriteria && ((ComparisonCriteria) source).getOperator() == CompareOp.EQUAL) {
            BaseComponent left = ((ComparisonCriteria) source).getLeft();
            BaseComponent right = ((ComparisonCriteria) source).getRight();
            BaseComponent value = column.equalsIgnoreCase(left.getColumnName()) ? right
                    : column.equalsIgnoreCase(right.getColumnName()) ? left : null;
            if (value != null && value.isConstant()) {
                found = new ComparisonCriteria(value, CompareOp.EQUAL, new ExpressionValue(Boolean.TRUE));
            }
        }
        if (found == null && required) {
            throw new ApiException("QueryException", "The statement has no condition on " + column + ".");
        }
        return found;
    }

    /**
     * A request with the connection's proxy (ProxyServer, ProxyPort) and Timeout; setUrl names
     * where it goes.
     */
    static HttpRequest createRequest(ConnectionInfo config) {
        HttpRequest request = new HttpRequest(null);
        request.setOption("proxy_server=" + PlatformUtils.valueOrDefault(config.get("ProxyServer"), ""));
        request.setOption("proxy_port=" + PlatformUtils.valueOrDefault(config.get("ProxyPort"), "80"));
        request.setOption("timeout=" + PlatformUtils.valueOrDefault(config.get("Timeout"), "60"));
        return request;
    }
}
