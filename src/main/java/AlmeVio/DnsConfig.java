package AlmeVio;

import java.util.Vector;

/**
 * The settings of a DNS client and the answers it has had. Transport 1 is TCP, 2 TCP over TLS and
 * 3 HTTPS (DoH), where the method is 0 POST of the message, 1 GET with the message in the URL and
 * 2 GET of a JSON answer by name and type. The timeout is in seconds.
 */
class DnsConfig {
    int transport = 1;
    String serverHost = "";
    int serverPort = 53;
    int timeout = 10;
    boolean sslEnabled;
    Object securityOptions;
    int dohMethod;
    String url = "";
    String queryName = "";
    String queryType = "A";
    /* the answers, each as {message bytes, "host:port"} */
    final Vector<Object[]> responses = new Vector<Object[]>();

    public int getTransport() {
        return transport;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /** An SSLContext to make TLS connections with, or null for the platform's. */
    public Object getSecurityOptions() {
        return securityOptions;
    }

    public int getDohMethod() {
        return dohMethod;
    }

    public String getUrl() {
        return url;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getQueryType() {
        return queryType;
    }

    public synchronized void onResponse(byte[] message, String host, int port) {
        responses.add(new Object[] {message, host + ":" + port});
        notifyAll();
    }

    /**
     * Waits up to the timeout for the answer with the given number (0 the first) and returns it,
     * or null.
     */
    public synchronized byte[] awaitResponse(int index) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (responses.size() <= index && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return responses.size() > index ? (byte[]) responses.get(index)[0] : null;
    }
}
