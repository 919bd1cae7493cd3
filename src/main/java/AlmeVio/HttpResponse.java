package AlmeVio;

import java.util.Map;

/**
 * The answer to a request: write posts the body through the request and keeps the answer, which
 * HttpResponseReader reads; HttpResponseReader.fetch sends it with another method, with the body
 * setPostData gave. getHeaders gives the answer's headers (Sforce-Locator, ...).
 */
public class HttpResponse {
    private final HttpRequest request;
    private String text;
    private int statusCode;
    private String postData;

    public HttpResponse(HttpRequest request) {
        this.request = request;
    }

    public void write(String body) throws ConnectorException {
        exchange("POST", body);
    }

    public void send(String body) throws ConnectorException {
        write(body);
    }

    /**
     * The body a later POST, PUT or PATCH by HttpResponseReader.fetch sends.
     */
    public void setPostData(String body) {
        postData = body;
    }

    void exchange(String method, String body) throws ConnectorException {
        text = request.send(method, body);
        statusCode = request.statusCode;
    }

    String getPostData() {
        return postData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    String getText() {
        return text;
    }

    public Map<String, String> getHeaders() {
        return request.responseHeaders;
    }

    public void close() {
        request.disconnect();
    }

    public void release() {
        close();
    }
}
