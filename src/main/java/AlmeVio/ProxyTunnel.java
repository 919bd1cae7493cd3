package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
 * the proxy's status line. Of the type SOCKS4 or SOCKS5 (whatever the case), the proxy is a SOCKS
 * firewall asked for the connection in that version, with the proxy's user as the SOCKS4 user id,
 * and under SOCKS5 offering username/password authentication when there is a user, else none.
 */
class ProxyTunnel extends SSLSocketFactory {
    private final SSLSocketFactory tls;
    private final ProxySettings proxy;
    private final String type;

    ProxyTunnel(SSLSocketFactory tls, ProxySettings proxy, String type) {
        this.tls = tls;
        this.proxy = proxy;
        this.type = type.toUpperCase();
    }

    /**
     * An unconnected socket whose connect opens the tunnel to the address it is given.
     */
    public Socket createSocket() {
        return new Socket() {
            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                super.connect(new InetSocketAddress(proxy.getServer(), proxy.getPort()), timeout);
                InetSocketAddress server = (InetSocketAddress) endpoint;
                if (type.startsWith("SOCKS")) {
                    socks(server);
                    return;
                }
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
             * Asks the SOCKS firewall for a connection to the server: SOCKS4 to its IPv4 address,
             * SOCKS5 to its name after the authentication (RFC 1929 for username/password).
             */
            private void socks(InetSocketAddress server) throws IOException {
                DataOutputStream out = new DataOutputStream(getOutputStream());
                DataInputStream in = new DataInputStream(getInputStream());
                byte[] user = proxy.getUser().getBytes(StandardCharsets.UTF_8);
                byte[] answer = new byte[type.equals("SOCKS4") ? 8 : 2];
                if (answer.length == 8) {
                    out.write(new byte[] {4, 1});
                    out.writeShort(server.getPort());
                    out.write(InetAddress.getByName(server.getHostString()).getAddress());
                    out.write(user);
                    out.write(0);
                    in.readFully(answer);
                    check(answer[1] == 90, "the SOCKS4 connection: reply " + answer[1]);
                    return;
                }
                out.write(new byte[] {5, 1, (byte) (user.length > 0 ? 2 : 0)});
                in.readFully(answer);
                if (answer[1] == 2) {
                    byte[] password = proxy.getPassword().getBytes(StandardCharsets.UTF_8);
                    out.write(1);
                    out.write(user.length);
                    out.write(user);
                    out.write(password.length);
                    out.write(password);
                    in.readFully(answer);
                }
                check(answer[1] == 0, "the SOCKS5 authentication");
                byte[] host = server.getHostString().getBytes(StandardCharsets.US_ASCII);
                out.write(new byte[] {5, 1, 0, 3, (byte) host.length});
                out.write(host);
                out.writeShort(server.getPort());
                answer = new byte[4];
                in.readFully(answer);
                check(answer[1] == 0, "the SOCKS5 connection: reply " + answer[1]);
                in.readFully(new byte[(answer[3] == 1 ? 4 : answer[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
            }

            private void check(boolean granted, String what) throws IOException {
                if (!granted) {
                    close();
                    throw new IOException("The firewall " + proxy.getServer() + ":" + proxy.getPort() + " refused " + what);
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
