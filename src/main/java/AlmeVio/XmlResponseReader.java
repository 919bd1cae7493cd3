package AlmeVio;

/**
 * Sends a request and reads the text of its answer. A request not sent yet is sent as a GET when
 * it is read. An error status raises the answer as an exception, and getErrorBody then gives its
 * text (the service tells the cause in it).
 */
public class XmlResponseReader extends HttpResponseReader {
    private String errorBody;

    @Override
    public String read(HttpResponse response) throws ConnectorException {
        return call(response, response.getStatusCode() == 0 ? "GET" : null);
    }

    public String readBody(HttpResponse response) throws ConnectorException {
        return read(response);
    }

    public String get(HttpResponse response) throws ConnectorException {
        return call(response, "GET");
    }

    public String post(HttpResponse response) throws ConnectorException {
        return call(response, "POST");
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void reset() {
        errorBody = null;
    }

    /**
     * Sends the request with the method (none: it was sent already) and reads the answer.
     */
    private String call(HttpResponse response, String method) throws ConnectorException {
        try {
            return method == null ? super.read(response) : fetch(response, method);
        } catch (ConnectorException e) {
            errorBody = response.getText();
            throw e;
        }
    }
}
