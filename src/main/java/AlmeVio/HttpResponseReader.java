package AlmeVio;

/**
 * Reads the text of an answer (a request not sent yet is sent as a GET); an error status raises
 * it as an exception.
 */
public class HttpResponseReader {
    public String read(HttpResponse response) throws ConnectorException {
        if (response.getStatusCode() == 0) {
            response.exchange("GET", null);
        }
        if (response.getStatusCode() >= 300) {
            throw new ConnectorException(String.valueOf(response.getStatusCode()), "HTTP " + response.getStatusCode() + ": " + response.getText());
        }
        return response.getText();
    }

    /**
     * Sends the request with the method (GET, POST, PUT, PATCH or DELETE; the post data is sent
     * unless it is a GET) and reads the answer.
     */
    public String fetch(HttpResponse response, String method) throws ConnectorException {
        response.exchange(method.toUpperCase(), response.getPostData());
        return read(response);
    }
}
