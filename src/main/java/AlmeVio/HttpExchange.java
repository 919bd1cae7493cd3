package AlmeVio;

import java.util.Map;

/**
 * A REST call whose answer goes to a handler: each header of the answer to onHeader, then its
 * text to the handler's onResponse.
 */
public class HttpExchange extends HttpCall {
    private final ResponseHandler handler;

    public HttpExchange(HttpRequest request, ResponseHandler handler) {
        super(request);
        this.handler = handler;
    }

    public void get() throws ApiException {
        call("GET");
    }

    public void post() throws ApiException {
        call("POST");
    }

    public void execute() throws ApiException {
        get();
    }

    public void submit() throws ApiException {
        post();
    }

    /**
     * A header of the answer; nothing to do here.
     */
    public void onHeader(String name, String value) {
    }

    private void call(String method) throws ApiException {
        String body = method.equals("GET") ? new XmlResponseReader().get(this) : new XmlResponseReader().post(this);
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            onHeader(header.getKey(), header.getValue());
        }
        if (handler != null) {
            handler.onResponse(body);
        }
    }
}
