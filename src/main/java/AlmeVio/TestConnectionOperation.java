package AlmeVio;

/**
 * The op salesforceadoTestConnection (SYS_CONNECT): logs in with the connection's settings and
 * commits one row whose column success is true. A failed login raises the LoginException.
 */
public class TestConnectionOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        DatabaseObject inputs = new DatabaseObject();
        SessionHelper.populateProperties(context, inputs);
        context.execute(new LoginRequest(), inputs, (ResultListener) null);
        context.setCurrentRow(context.createRow());
        context.putOutput("success", "true");
        context.acceptRow();
    }
}
