package AlmeVio;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;

/**
 * DNS over HTTPS: one request at a time, GET (method 1) or POST of the body (method 2), made when
 * the answer is asked for. With useSsl an http:// URL is sent as https://.
 */
class DohTransport {
    private final TransportListener listener;
    private boolean useSsl;
    private int timeout = 60;
    private String url = "";
    private byte[] body;
    private String contentType;
    private String accept;
    private int method = 1;

    public DohTransport(TransportListener listener, Object owner) {
        this.listener = listener;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(byte[] data, int offset, int length) {
        body = Arrays.copyOfRange(data, offset, offset + length);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    private URI uri() {
        return URI.create(useSsl && url.startsWith("http://") ? "https://" + url.substring(7) : url);
    }

    public String getRemoteHost() {
        return uri().getHost();
    }

    public int getRemotePort() {
        URI uri = uri();
        return uri.getPort() > 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Sends the request and returns the body of the answer.
     */
    public byte[] getResponseBody() {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(uri()).timeout(Duration.ofSeconds(timeout));
            if (accept != null) {
                request.header("Accept", accept);
            }
            if (method == 2) {
                request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
            }
            HttpResponse<byte[]> answer = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout)).build()
                    .send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (answer.statusCode() >= 300) {
                listener.onError(answer.statusCode(), "The DNS server answered HTTP " + answer.statusCode() + ".");
            }
            return answer.body();
        } catch (Exception e) {
            throw new DecodeException(e);
        }
    }

    /** An HTTP request is made whole: there is no stream to hold back. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops the request made, so the next one starts from its own settings. */
    public void complete(boolean closeConnection, boolean quiet) {
        body = null;
        contentType = null;
        accept = null;
    }

    public void close() {
        complete(true, true);
    }
}
