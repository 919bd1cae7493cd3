package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens HTTPS connections through an HTTP proxy: the socket connects to the proxy and asks it,
 * with CONNECT and the proxy's authorization, for a tunnel to the server (under NTLM the negotiate
 * message, then the authenticate message answering the proxy's challenge on the same connection);
 * TLS then runs through the tunnel with the factory it wraps. A refusal (407 for wrong credentials) fails the connect with
 * the proxy's status line.
 */
class ProxyTunnel extends SSLSocketFactory {
    private final SSLSocketFactory tls;
    private final ProxySettings proxy;

    ProxyTunnel(SSLSocketFactory tls, ProxySettings proxy) {
        this.tls = tls;
        this.proxy = proxy;
    }

    /**
     * An unconnected socket whose connect opens the tunnel to the address it is given.
     */
    public Socket createSocket() {
        return new Socket() {
            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                super.connect(new InetSocketAddress(proxy.getServer(), proxy.getPort()), timeout);
                InetSocketAddress server = (InetSocketAddress) endpoint;
                String target = server.getHostString() + ":" + server.getPort();
                boolean ntlm = proxy.getScheme() == 4;
                String[] answer = ask(target, ntlm ? proxy.ntlmAuthorization(null) : proxy.getAuthorization());
                if (ntlm && answer[1] != null) {
                    answer = ask(target, proxy.ntlmAuthorization(answer[1]));
                }
                if (!answer[0].matches("HTTP/\\d\\.\\d 200\\b.*")) {
                    close();
                    throw new IOException("The proxy " + proxy.getServer() + ":" + proxy.getPort() + " refused the tunnel: " + answer[0]);
                }
            }

            /**
             * Sends CONNECT with the authorization and reads the answer to its end: its status line
             * and the NTLM challenge it carries, if any.
             */
            private String[] ask(String target, String authorization) throws IOException {
                StringBuilder request = new StringBuilder("CONNECT ").append(target).append(" HTTP/1.1\r\nHost: ").append(target).append("\r\n");
                if (authorization.length() > 0) {
                    request.append("Proxy-Authorization: ").append(authorization).append("\r\n");
                }
                OutputStream out = getOutputStream();
                out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                InputStream in = getInputStream();
                String[] answer = {readLine(in), null};
                int length = 0;
                for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
                    if (header.regionMatches(true, 0, "Proxy-Authenticate: NTLM ", 0, 25)) {
                        answer[1] = header.substring(20);
                    } else if (header.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                in.readNBytes(length);
                return answer;
            }
        };
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public Socket createSocket(Socket tunnel, String host, int port, boolean autoClose) throws IOException {
        return tls.createSocket(tunnel, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket tunnel = createSocket();
        tunnel.connect(new InetSocketAddress(host, port));
        return createSocket(tunnel, host, port, true);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(host, port);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }

    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }

    public String[] getDefaultCipherSuites() {
        return tls.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return tls.getSupportedCipherSuites();
    }
}
