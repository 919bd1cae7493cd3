package AlmeVio;

/**
 * Logs in with the user, password and login URL of its inputs and commits one row with the
 * session: sessionid, serverurl and metadataserverurl. A failed login raises the LoginException.
 */
public class LoginRequest extends SalesforceConnector implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        login(context);
        context.setCurrentRow(context.createRow());
        context.putOutput("sessionid", sessionId);
        context.putOutput("serverurl", serverUrl);
        context.putOutput("metadataserverurl", metadataServerUrl);
        context.acceptRow();
    }
}
