package AlmeVio;

/**
 * Receives what a DNS client's transport reports: the server's certificate, notices and errors,
 * with the server's host and port.
 */
interface DnsEventListener {
    void onCertificate(String host, int port, byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onNotice(String host, int port, String message);

    void onError(int code, String message);
}
