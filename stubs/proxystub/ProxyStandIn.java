/*
 * Stand-in for an HTTP proxy between the driver and the CRM service, used only by tests: a
 * server on 127.0.0.1 that forwards plain HTTP requests (absolute URIs) and opens CONNECT tunnels,
 * after checking the client's Basic Proxy-Authorization against its one user, and counts what
 * passed through it. It answers 407 to a missing or wrong credential; started without a user, to
 * any credential, and lets through requests that carry none. It tunnels only to its own host
 * (a CONNECT to another is answered 403). Given an NTLM user
 * (DOMAIN\\user), it also answers an NTLM negotiate message with a challenge on the same
 * connection and lets the request that follows through when its NTLMv2 response is the one it
 * computes itself from that user's password (MS-NLMP 3.3.2).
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ProxyStandIn {
    private final ServerSocket server;
    private final String credentials;
    private final AtomicInteger forwarded = new AtomicInteger();
    private final AtomicInteger tunnels = new AtomicInteger();
    private final AtomicInteger refused = new AtomicInteger();
    private String ntlmDomain;
    private String ntlmUser;
    private String ntlmPassword;

    private ProxyStandIn(String user, String password) throws IOException {
        credentials = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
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

    /** Starts the proxy on a free port of 127.0.0.1, letting through only the given user (null: no credentials). */
    public static ProxyStandIn start(String user, String password) throws IOException {
        return new ProxyStandIn(user, password);
    }

    /** Lets through also the NTLM user given as DOMAIN\\user, with its password. */
    public ProxyStandIn withNtlmUser(String user, String password) {
        ntlmDomain = user.substring(0, user.indexOf('\\'));
        ntlmUser = user.substring(user.indexOf('\\') + 1);
        ntlmPassword = password;
        return this;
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

    static void daemon(Runnable work) {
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
            byte[] challenge = null;
            if (ntlmPassword != null && String.valueOf(header(headers, "Proxy-Authorization")).startsWith("NTLM ")) {
                in.readNBytes(Integer.parseInt(String.valueOf(header(headers, "Content-Length")).replace("null", "0")));
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM " + Base64.getEncoder().encodeToString(challengeMessage(challenge))
                    + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                request = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            if (!Objects.equals(credentials, header(headers, "Proxy-Authorization")) && (challenge == null || !ntlmAnswers(header(headers, "Proxy-Authorization"), challenge))) {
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
                if (!target[0].equals(server.getInetAddress().getHostAddress())) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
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

    /** An NTLM challenge message: Unicode, NTLM, target info (only its end), and the server challenge. */
    private static byte[] challengeMessage(byte[] challenge) {
        ByteBuffer m = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        m.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0).putInt(48);
        m.putInt(0x00000001 | 0x00000200 | 0x00800000).put(challenge).putLong(0);
        return m.putShort((short) 4).putShort((short) 4).putInt(48).putInt(0).array();
    }

    /**
     * Whether "NTLM <authenticate message>" is the NTLM user's: its user and domain, and the
     * NTProofStr of its NTLMv2 response equal to HMAC-MD5 of the server challenge and the response's
     * blob under the key HMAC-MD5(MD4(password), upper-case user and domain).
     */
    private boolean ntlmAnswers(String authorization, byte[] challenge) {
        if (authorization == null || !authorization.startsWith("NTLM ")) {
            return false;
        }
        ByteBuffer m = ByteBuffer.wrap(Base64.getDecoder().decode(authorization.substring(5).trim())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] nt = field(m, 20);
        String domain = new String(field(m, 28), StandardCharsets.UTF_16LE);
        String user = new String(field(m, 36), StandardCharsets.UTF_16LE);
        if (m.getInt(8) != 3 || nt.length <= 24 || !user.equalsIgnoreCase(ntlmUser) || !domain.equalsIgnoreCase(ntlmDomain)) {
            return false;
        }
        byte[] key = hmacMd5(md4(ntlmPassword.getBytes(StandardCharsets.UTF_16LE)), (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        byte[] signed = ByteBuffer.allocate(8 + blob.length).put(challenge).put(blob).array();
        return Arrays.equals(hmacMd5(key, signed), Arrays.copyOf(nt, 16));
    }

    /** The bytes of the message's security buffer (length, allocated, offset) at the position. */
    private static byte[] field(ByteBuffer m, int at) {
        return Arrays.copyOfRange(m.array(), m.getInt(at + 4), m.getInt(at + 4) + (m.getShort(at) & 0xffff));
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD4 (RFC 1320): three rounds of sixteen steps over each 64-byte block of the padded data. */
    private static byte[] md4(byte[] data) {
        int size = (data.length + 72) / 64 * 64;
        ByteBuffer padded = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put(data).put((byte) 0x80).putLong(size - 8, data.length * 8L);
        int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[][] rotations = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};
        int[] constants = {0, 0x5a827999, 0x6ed9eba1};
        for (int block = 0; block < size; block += 64) {
            int[] v = state.clone();
            for (int step = 0; step < 48; step++) {
                int r = step / 16;
                int j = step % 16;
                int b = v[(49 - step) % 4], c = v[(50 - step) % 4], d = v[(51 - step) % 4];
                int f = r == 0 ? (b & c) | (~b & d) : r == 1 ? (b & c) | (b & d) | (c & d) : b ^ c ^ d;
                int word = r == 0 ? j : r == 1 ? j % 4 * 4 + j / 4 : Integer.reverse(j) >>> 28;
                v[(48 - step) % 4] = Integer.rotateLeft(v[(48 - step) % 4] + f + padded.getInt(block + 4 * word) + constants[r], rotations[r][j % 4]);
            }
            for (int i = 0; i < 4; i++) {
                state[i] += v[i];
            }
        }
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(state[0]).putInt(state[1]).putInt(state[2]).putInt(state[3]).array();
    }

    /** Copies until the input ends, then closes the output's socket for writing. */
    static void copy(InputStream in, Socket to) {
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
