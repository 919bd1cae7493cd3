/*
 * Stand-in for a SOCKS firewall between the driver and the CRM service, used only by tests: a
 * SOCKS4 and SOCKS5 server (RFC 1928) on 127.0.0.1 that connects each CONNECT request to its IPv4
 * address or host name and port, relays the bytes both ways, and counts the connections it carried
 * by version. Given a user, it lets a SOCKS4 request through only with that user id, and checks a
 * SOCKS5 client's username and password (RFC 1929) when the client offers only that method.
 */
package proxystub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicIntegerArray;

public final class SocksStandIn {
    private final ServerSocket server;
    private final AtomicIntegerArray carried = new AtomicIntegerArray(6);
    private final String user;
    private final String password;

    private SocksStandIn(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ProxyStandIn.daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    ProxyStandIn.daemon(() -> serve(client));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** Starts the SOCKS server on a free port of 127.0.0.1, asking no authentication. */
    public static SocksStandIn start() throws IOException {
        return new SocksStandIn(null, null);
    }

    /** Starts the SOCKS server for the user id and the username and password given. */
    public static SocksStandIn start(String user, String password) throws IOException {
        return new SocksStandIn(user, password);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Connections it carried to their servers as SOCKS of the version (4 or 5). */
    public int getCarried(int version) {
        return carried.get(version);
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * SOCKS4: CONNECT to an IPv4 address and port with a user id, answered 90 (granted), 91
     * (failed) or 93 (another user id). SOCKS5: the greeting (version 5 and the methods offered;
     * "no authentication" chosen, else username/password when it has a user, else none acceptable;
     * a wrong username or password ends it), then the request: CONNECT (1) to an IPv4 address (1)
     * or a host name (3) and a port, answered 0 (succeeded) or 5 (refused) before the bytes are
     * relayed.
     */
    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            int version = in.readUnsignedByte();
            int type = 1;
            byte[] address = new byte[4];
            int port;
            if (version == 4) {
                in.readUnsignedByte();
                port = in.readUnsignedShort();
                in.readFully(address);
                ByteArrayOutputStream id = new ByteArrayOutputStream();
                for (int b = in.read(); b > 0; b = in.read()) {
                    id.write(b);
                }
                if (user != null && !user.equals(id.toString(StandardCharsets.ISO_8859_1))) {
                    out.write(new byte[] {0, 93, 0, 0, 0, 0, 0, 0});
                    return;
                }
            } else {
                byte[] methods = new byte[version == 5 ? in.readUnsignedByte() : 0];
                in.readFully(methods);
                String offered = new String(methods, StandardCharsets.ISO_8859_1);
                int method = offered.indexOf('\0') >= 0 ? 0 : user != null && offered.indexOf('\2') >= 0 ? 2 : 0xff;
                out.write(new byte[] {5, (byte) method});
                if (method == 2) {
                    in.readUnsignedByte();
                    boolean known = user.equals(field(in)) && password.equals(field(in));
                    out.write(new byte[] {1, (byte) (known ? 0 : 1)});
                    if (!known) {
                        return;
                    }
                }
                if (method == 0xff || in.readUnsignedShort() != 0x0501) {
                    return;
                }
                in.readUnsignedByte();
                type = in.readUnsignedByte();
                address = new byte[type == 1 ? 4 : in.readUnsignedByte()];
                in.readFully(address);
                port = in.readUnsignedShort();
            }
            String host = type == 1 ? InetAddress.getByAddress(address).getHostAddress() : new String(address, StandardCharsets.US_ASCII);
            byte[] reply = version == 4 ? new byte[8] : new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
            Socket s;
            try {
                s = new Socket(host, port);
            } catch (IOException e) {
                reply[1] = (byte) (version == 4 ? 91 : 5);
                out.write(reply);
                return;
            }
            try (Socket target = s) {
                carried.incrementAndGet(version);
                reply[1] = (byte) (version == 4 ? 90 : 0);
                out.write(reply);
                out.flush();
                ProxyStandIn.daemon(() -> ProxyStandIn.copy(in, target));
                ProxyStandIn.copy(target.getInputStream(), c);
            }
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    /** A field of one length byte and its bytes. */
    private static String field(DataInputStream in) throws IOException {
        byte[] text = new byte[in.readUnsignedByte()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
