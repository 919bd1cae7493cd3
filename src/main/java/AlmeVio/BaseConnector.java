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

    /**
     * Writes a request or answer body to the log file, when one is set; an error at level 1, else
     * at level 3.
     */
    static void writeLog(String file, String category, byte[] data, boolean error) {
        if (!PlatformUtils.isBlank(file)) {
            new LogWriter(file, 3).log(error ? 1 : 3, category, PlatformUtils.bytesToString(data));
        }
    }
}
