/*
 * Stand-in for a SOCKS firewall between the driver and the CRM service, used only by tests: a
 * SOCKS5 server (RFC 1928) on 127.0.0.1 that asks no authentication, connects each CONNECT request
 * to its IPv4 address or host name and port, relays the bytes both ways, and counts the
 * connections it carried.
 */
package proxystub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class SocksStandIn {
    private final ServerSocket server;
    private final AtomicInteger carried = new AtomicInteger();

    private SocksStandIn() throws IOException {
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

    /** Starts the SOCKS5 server on a free port of 127.0.0.1. */
    public static SocksStandIn start() throws IOException {
        return new SocksStandIn();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Connections it carried to their servers. */
    public int getCarried() {
        return carried.get();
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * The greeting (version 5 and the methods offered; "no authentication" chosen, else none
     * acceptable), then the request: CONNECT (1) to an IPv4 address (1) or a host name (3) and
     * a port, answered 0 (succeeded) or 5 (refused) before the bytes are relayed.
     */
    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(methods);
            boolean none = new String(methods, StandardCharsets.ISO_8859_1).indexOf('\0') >= 0;
            out.write(new byte[] {5, (byte) (none ? 0 : 0xff)});
            if (!none || in.readUnsignedShort() != 0x0501) {
                return;
            }
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            byte[] address = new byte[type == 1 ? 4 : in.readUnsignedByte()];
            in.readFully(address);
            String host = type == 1 ? InetAddress.getByAddress(address).getHostAddress() : new String(address, StandardCharsets.US_ASCII);
            int port = in.readUnsignedShort();
            Socket s;
            try {
                s = new Socket(host, port);
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket target = s) {
                carried.incrementAndGet();
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                ProxyStandIn.daemon(() -> ProxyStandIn.copy(in, target));
                ProxyStandIn.copy(target.getInputStream(), c);
            }
        } catch (IOException e) {
            // the client or the server went away
        }
    }
}
