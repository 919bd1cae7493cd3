package AlmeVio;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The engine connection: it runs each statement through the script of its table or procedure.
 * A table with no script of its own is a CRM object, read and written through SYS_DATA.RSD with
 * its name as the Table input; a procedure NAME runs NAME.RSB. The script's operations are found
 * in the registry the connection is made with.
 */
public class ScriptDataConnection implements DataConnection, DataSession {
    private final ConnectionInfo info;
    private final ScriptRunner runner;
    private final TypeMapper2 typeMapper = new TypeMapper2();

    public ScriptDataConnection(ConnectionInfo info, Hashtable<String, Class> operations) {
        this.info = info;
        this.runner = new ScriptRunner(operations);
    }

    public ConnectionInfo getInfo() {
        return info;
    }

    public TypeMapper2 getTypeMapper() {
        return typeMapper;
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
        if (query.getStatement().error != null) {
            throw new ApiException("SyntaxException", query.getStatement().error);
        }
        return new PreparedQuery(query);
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
        DatabaseObject input = new DatabaseObject();
        String script;
        switch (statement.getStatementType()) {
            case SELECT: {
                String table = statement.getTable().getName();
                script = ProcedureRegistry.getInstance().getScript(table + ".rsd");
                if (script == null) {
                    script = ProcedureRegistry.getInstance().getScript("SYS_DATA.RSD");
                    input.putValue("Table", table);
                }
                return result(script, runner.run(script, "GET", input, context), statement);
            }
            case EXEC: {
                ExecStatement exec = (ExecStatement) statement.getTarget();
                script = ProcedureRegistry.getInstance().getScript(exec.getName() + ".rsb");
                if (script == null) {
                    throw new ApiException("QueryException", "The procedure " + exec.getName() + " does not exist.");
                }
                List<ColumnRef2> parameters = exec.getParameters();
                List<DatabaseObject> declared = ScriptRunner.info(script);
                int position = 0;
                for (ColumnRef2 parameter : parameters) {
                    String name = parameter.getName();
                    if (name == null) {
                        name = inputName(declared, position++);
                    }
                    input.putValue(name, parameter.getValue() == null ? null : parameter.getValue().asString(null));
                }
                return result(script, runner.run(script, "GET", input, context), null);
            }
            default:
                throw new ApiException("QueryException", "The statement is not supported: " + statement.getText());
        }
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
     * The rows a script pushed, as a result: its declared columns (attr) or outputs, or, when it
     * declares none, the names the rows hold. A select list picks and names the columns.
     */
    private QueryResult result(String script, List<DatabaseObject> rows, SelectStatement select) throws Exception {
        Vector<String> names = new Vector<String>();
        for (DatabaseObject entry : ScriptRunner.info(script)) {
            if ("attr".equals(entry.getValue("kind")) || "output".equals(entry.getValue("kind"))) {
                names.add(entry.getValue("name"));
            }
        }
        if (names.isEmpty()) {
            for (DatabaseObject row : rows) {
                for (String name : row.getFieldNames()) {
                    if (!containsIgnoreCase(names, name)) {
                        names.add(name);
                    }
                }
            }
        }
        Vector<String> labels = new Vector<String>(names);
        if (select != null && !(select.getColumns().size() == 1 && select.getColumns().get(0) instanceof CountAllMarker)) {
            names.clear();
            labels.clear();
            for (Object item : select.getColumns()) {
                TableReference column = (TableReference) item;
                names.add(column.getColumnName());
                labels.add(column.getOutputName());
            }
        }
        ColumnInfo[] columns = new ColumnInfo[names.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ColumnInfo(null, null, null, names.get(i), Types.VARCHAR, 2000, 0);
            columns[i].setLabel(labels.get(i));
        }
        Vector<Vector> data = new Vector<Vector>();
        for (DatabaseObject row : rows) {
            Vector<Object> values = new Vector<Object>();
            for (String name : names) {
                values.add(row.getValue(name));
            }
            data.add(values);
        }
        return new QueryResult(columns, data);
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

    public void close() {
    }
}
