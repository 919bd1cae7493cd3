package AlmeVio;

/**
 * Another name for HttpRequest, under which closeJob builds its request.
 */
public class HttpMessage extends HttpRequest {
    public HttpMessage(Object inputs) {
        super(inputs);
    }
}
