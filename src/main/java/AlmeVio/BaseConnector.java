package AlmeVio;

/**
 * The base of the connectors that call the service: it keeps the context of the running operation
 * and the text of the last request and response, for the log and for error reports.
 */
public class BaseConnector {
    /**
     * The inputs of the running op (the ops set it when they start), and the instance URL of the
     * session that the REST calls go to.
     */
    protected InputRecord input;
    protected String instanceUrl;

    protected RequestContext requestContext;
    protected String lastRequest = "";
    protected String lastResponse = "";
    /**
     * The HTTP status of the last SOAP answer and its reason phrase.
     */
    protected int lastStatus;
    protected String lastDetail;

    /**
     * Forgets the last exchange and, when asked, the operation's context too.
     */
    protected void initialize(boolean clearContext) {
        lastRequest = "";
        lastResponse = "";
        if (clearContext) {
            requestContext = null;
        }
    }
}
