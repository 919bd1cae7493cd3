package AlmeVio;

/**
 * Makes the requests of one Bulk API job: each carries the session in X-SFDC-Session, and, when
 * the object can be read in chunks, asks the service to split the query by primary key
 * (Sforce-Enable-PKChunking, chunkSize=N when a size is given).
 */
public class HttpTransport {
    private final String sessionId;
    private final boolean keepAlive;
    private final boolean chunked;
    private final String chunkSize;

    public HttpTransport(String sessionId, boolean keepAlive, boolean canChunk, Object chunkSize) {
        this.sessionId = sessionId;
        this.keepAlive = keepAlive;
        this.chunked = canChunk;
        this.chunkSize = chunkSize == null ? null : chunkSize.toString();
    }

    public boolean isChunked() {
        return chunked;
    }

    /**
     * A request to the URL, configured from the given context or row (sslcert, timeout, proxy).
     */
    public HttpCall createRequest(String url, String contentType, Object inputs) {
        HttpRequest request = new HttpRequest(inputs);
        request.setUrl(url);
        if (contentType != null) {
            request.setContentType(contentType);
        }
        request.setHeader("X-SFDC-Session", sessionId);
        if (!keepAlive) {
            request.setHttpVersion("1.0");
        }
        if (chunked) {
            request.setHeader("Sforce-Enable-PKChunking", PlatformUtils.isBlank(chunkSize) ? "true" : "chunkSize=" + chunkSize);
        }
        return new HttpCall(request);
    }

    /**
     * A GET of the URL; reading the answer sends it.
     */
    public HttpResponse get(String url, Object contentType, DatabaseObject inputs) {
        return createRequest(url, (String) contentType, inputs);
    }
}
