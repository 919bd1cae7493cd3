/*
 * Stand-in for an HTTP proxy between the driver and the CRM service, used only by tests: a
 * server on 127.0.0.1 that forwards plain HTTP requests (absolute URIs) and opens CONNECT tunnels,
 * after checking the client's Basic Proxy-Authorization against its one user, and counts what
 * passed through it. It answers 407 to a missing or wrong credential.
 */
package proxystub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProxyStandIn {
    private final ServerSocket server;
    private final String credentials;
    private final AtomicInteger forwarded = new AtomicInteger();
    private final AtomicInteger tunnels = new AtomicInteger();
    private final AtomicInteger refused = new AtomicInteger();

    private ProxyStandIn(String user, String password) throws IOException {
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** Starts the proxy on a free port of 127.0.0.1, letting through only the given user. */
    public static ProxyStandIn start(String user, String password) throws IOException {
        return new ProxyStandIn(user, password);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Plain HTTP requests it forwarded. */
    public int getForwarded() {
        return forwarded.get();
    }

    /** CONNECT tunnels it opened. */
    public int getTunnels() {
        return tunnels.get();
    }

    /** Requests it answered with 407. */
    public int getRefused() {
        return refused.get();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static void daemon(Runnable work) {
        Thread t = new Thread(work, "proxy-standin");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String[] request = readLine(in).split(" ");
            List<String> headers = readHeaders(in);
            if (!credentials.equals(header(headers, "Proxy-Authorization"))) {
                refused.incrementAndGet();
                byte[] body = "Proxy authentication required".getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                    + "Content-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                return;
            }
            if (request[0].equals("CONNECT")) {
                String[] target = request[1].split(":");
                try (Socket s = new Socket(target[0], Integer.parseInt(target[1]))) {
                    tunnels.incrementAndGet();
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    daemon(() -> copy(in, s));
                    copy(s.getInputStream(), c);
                }
                return;
            }
            URI uri = URI.create(request[1]);
            byte[] body = in.readNBytes(Integer.parseInt(header(headers, "Content-Length") == null ? "0" : header(headers, "Content-Length").trim()));
            try (Socket s = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
                forwarded.incrementAndGet();
                StringBuilder head = new StringBuilder(request[0]).append(' ').append(uri.getRawPath())
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\n");
                for (String h : headers) {
                    if (!h.toLowerCase().matches("(proxy-.*|connection|keep-alive):.*")) {
                        head.append(h).append("\r\n");
                    }
                }
                OutputStream sout = s.getOutputStream();
                sout.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                sout.write(body);
                sout.flush();
                InputStream sin = s.getInputStream();
                StringBuilder answer = new StringBuilder(readLine(sin)).append("\r\n");
                for (String h : readHeaders(sin)) {
                    if (!h.toLowerCase().matches("(connection|keep-alive):.*")) {
                        answer.append(h).append("\r\n");
                    }
                }
                out.write(answer.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                sin.transferTo(out);
                out.flush();
            }
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    /** Copies until the input ends, then closes the output's socket for writing. */
    private static void copy(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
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

    private static List<String> readHeaders(InputStream in) throws IOException {
        List<String> headers = new ArrayList<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            headers.add(h);
        }
        return headers;
    }

    private static String header(List<String> headers, String name) {
        for (String h : headers) {
            if (h.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return h.substring(name.length() + 1).trim();
            }
        }
        return null;
    }
}
