package AlmeVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Runs the scripts of ProcedureRegistry with small ops that stand in for the real ones.
 */
public class ScriptRunnerTest {
    private static final ProcedureRegistry SCRIPTS = ProcedureRegistry.getInstance();

    /** Commits one row naming the user of the connection it finds in its context. */
    public static class Connect implements SchemaCreator2 {
        public void execute(RequestContext context) {
            context.putOutput("user", ((ConnectionInfo) context.getObject("connection")).get("User"));
            context.acceptRow();
        }
    }

    /** Commits one row telling which op it ran as and which inputs it saw. */
    public static class Echo implements SchemaCreator2 {
        public void execute(RequestContext context) {
            context.putOutput("seen", context.getValue("operationname") + "|" + context.getValue("constrainttype")
                    + "|" + context.getCount("leadid") + "|" + context.getValue("sendnotificationemail")
                    + "|" + context.getValue("table"));
            context.putOutput("oauthserverurl", "https://login.example");
            context.acceptRow();
        }
    }

    /** Two columns with their picklists as parallel multi-valued attributes. */
    public static class Columns implements SchemaCreator2 {
        public void execute(RequestContext context) {
            String table = context.getValue(context.getValue("pushtablenameas"));
            column(context, table, "Status", "true,true", "Open,Closed");
            column(context, table, "Rating", "false", "Hot");
            column(context, table, "Name", null, null);
        }

        private static void column(RequestContext context, String table, String name, String active, String values) {
            DatabaseObject row = context.getOutputRow();
            row.putValue("tablename", table);
            row.putValue("columnname", name);
            if (values != null) {
                row.setAttribute("picklist_isactive", new Vector<String>(Arrays.asList(active.split(","))));
                row.setAttribute("picklist_value", new Vector<String>(Arrays.asList(values.split(","))));
                row.setAttribute("picklist_label", new Vector<String>(Arrays.asList(values.toUpperCase().split(","))));
            }
            context.acceptRow();
        }
    }

    /** Two describe rows whose relationships are comma-separated lists; the second must be left out. */
    public static class Describe implements SchemaCreator2 {
        public void execute(RequestContext context) {
            for (String table : new String[] { context.getValue("tablename"), "Other" }) {
                context.putOutput("tablename", table);
                context.putOutput("relationshipnames", "Contacts,Cases");
                context.putOutput("childtables", "Contact,Case");
                context.putOutput("childtableRelatedFields", "AccountId,AccountId");
                context.putOutput("cascadeDeletes", "false,true");
                context.acceptRow();
            }
        }
    }

    private static Hashtable<String, Class> registry(String op, Class type) {
        Hashtable<String, Class> registry = new Hashtable<String, Class>();
        registry.put("TEST.SALESFORCEADOOPS." + op, type);
        return registry;
    }

    private static OpContext context() {
        Properties properties = new Properties();
        properties.setProperty("User", "ada");
        OpContext context = new OpContext(null, new DatabaseObject(), null);
        context.setAttribute("connection", new ConnectionInfo(properties));
        return context;
    }

    private static DatabaseObject row(String... namesAndValues) {
        DatabaseObject row = new DatabaseObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.putValue(namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static List<DatabaseObject> run(String script, String method, Hashtable<String, Class> ops, DatabaseObject input,
            OpContext context) {
        return new ScriptRunner(ops).run(SCRIPTS.getScript(script), method, input, context);
    }

    @Test
    public void tablesPushTheRowsOfTheirOpForTheirMethod() {
        List<DatabaseObject> rows = run("sys_connect.rsd", "GET", registry("TESTCONNECTION", Connect.class), null, context());
        assertEquals(1, rows.size());
        assertEquals("ada", rows.get(0).getValue("user"));

        Hashtable<String, Class> ops = registry("SELECT", Echo.class);
        rows = run("sys_data.rsd", "GET", ops, row("Table", "Account"), context());
        assertEquals("null|null|0|null|Account", rows.get(0).getValue("seen"));
        ApiException error = assertThrows(ApiException.class,
                () -> run("sys_data.rsd", "POST", ops, row("Table", "Account"), context()));
        assertTrue(error.getMessage().contains("salesforceadoAdd"), error.getMessage());
        assertThrows(ScriptException.class, () -> run("sys_data.rsd", "GET", ops, null, context()));
        assertEquals(1, run("sys_data.rsd", "GETDELETED", registry("GETDELETED", Echo.class), row("Table", "A"), context()).size());
    }

    @Test
    public void proceduresCallTheOpWithTheirSettingsAndInputs() {
        DatabaseObject input = row("LeadId", "00Q1", "ConvertedStatus", "Closed");
        input.setAttribute("LeadId", new Vector<String>(Arrays.asList("00Q1", "00Q2")));
        List<DatabaseObject> rows = run("convertlead.rsb", null, registry("EXECUTEOPERATION", Echo.class), input, context());
        assertEquals(1, rows.size());
        assertEquals("salesforceConvertLead|insert,update,delete|2|FALSE|null", rows.get(0).getValue("seen"));
        assertEquals(null, input.getValue("operationname"));
        assertThrows(ScriptException.class,
                () -> run("convertlead.rsb", null, registry("EXECUTEOPERATION", Echo.class), row("LeadId", "00Q1"), context()));

        OpContext context = context();
        rows = run("getoauthaccesstoken.rsb", null, registry("EXECUTEOPERATION", Echo.class), null, context);
        assertEquals("salesforceAuth|null|0|null|null", rows.get(0).getValue("seen"));
        assertEquals("https://login.example", ((ConnectionInfo) context.getObject("connection")).get("_persist_oauthserverurl"));

        ApiException error = assertThrows(ApiException.class, () -> new ScriptRunner(new Hashtable<String, Class>())
                .run("<rsb:script><rsb:set attr=\"x\" value=\"[_input.y | upper()]\"/></rsb:script>", null, null, null));
        assertTrue(error.getMessage().contains("upper"), error.getMessage());
    }

    @Test
    public void enumsBuildOneRowPerListEntry() {
        List<DatabaseObject> rows = run("picklistvalues.rsd", "GET", registry("LISTCOLUMNS", Columns.class),
                row("TableName", "Lead"), context());
        assertEquals(3, rows.size());
        assertEquals("Status|Open", rows.get(0).getValue("id"));
        assertEquals("Status|Closed", rows.get(1).getValue("id"));
        assertEquals("CLOSED", rows.get(1).getValue("picklist_label"));
        assertEquals("Rating|Hot", rows.get(2).getValue("id"));
        assertEquals("false", rows.get(2).getValue("picklist_isactive"));
        assertEquals("Lead", rows.get(2).getValue("tablename"));
        assertEquals(0, run("picklistvalues.rsd", "POST", registry("LISTCOLUMNS", Columns.class), row("TableName", "Lead"),
                context()).size());

        rows = run("tablerelationships.rsd", "GET", registry("EXECUTEOPERATION", Describe.class), row("TableName", "Account"),
                context());
        assertEquals(2, rows.size());
        assertEquals("Cases", rows.get(1).getValue("relationshipname"));
        assertEquals("Case", rows.get(1).getValue("childsobject"));
        assertEquals("AccountId", rows.get(1).getValue("field"));
        assertEquals("true", rows.get(1).getValue("cascadedelete"));
        assertEquals("", rows.get(1).getValue("deprecatedandhidden"));
        assertEquals("Account", rows.get(0).getValue("parentobject"));
    }

    @Test
    public void infoListsTheDeclarations() {
        List<DatabaseObject> info = ScriptRunner.info(SCRIPTS.getScript("convertlead.rsb"));
        assertEquals("ConvertLead", info.get(0).getValue("title"));
        assertEquals("info", info.get(0).getValue("kind"));
        DatabaseObject lead = info.get(5);
        assertEquals("LeadId", lead.getValue("name"));
        assertEquals("input", lead.getValue("kind"));
        assertEquals("true", lead.getValue("multiple"));
        assertEquals("true", lead.getValue("required"));
        assertEquals("output", info.get(info.size() - 1).getValue("kind"));

        info = ScriptRunner.info(SCRIPTS.getScript("sys_extensioncolumns.rsd"));
        assertEquals("true", info.get(0).getValue("other:isinternal"));
        assertEquals("attr", info.get(1).getValue("kind"));
        assertEquals("255", info.get(1).getValue("columnsize"));
        assertEquals("string", info.get(1).getValue("xs:type"));
        assertEquals("The token of the next page data.", info.get(1).getValue("desc"));
    }
}
