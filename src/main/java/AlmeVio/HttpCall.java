package AlmeVio;

/**
 * A request with a body to send, made by HttpTransport; XmlResponseReader sends it and reads the
 * answer.
 */
public class HttpCall extends HttpResponse {
    public HttpCall(HttpRequest request) {
        super(request);
    }

    public void setBody(String body) {
        setPostData(body);
    }
}
