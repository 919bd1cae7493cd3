package dnsstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * Stands in for a DNS server reached over TCP (RFC 1035 section 4.2.2: each message has a
 * two-byte length before it), on 127.0.0.1. It answers A queries from its zone (name to IPv4
 * address): the address for a name it holds, NXDOMAIN for one it does not, and no answer for
 * another type of a name it holds. A test may have it send the last bytes of each answer in a TCP
 * segment of their own, as a network may split a message, several answers in one segment, as
 * when several queries came before, or each answer a byte at a time, as a relay may pass it on.
 */
public class DnsStandIn {
    private final Map<String, String> zone;
    private final ServerSocket server;
    private volatile int splitTail;
    private volatile int together = 1;
    private volatile boolean byteByByte;

    public DnsStandIn(Map<String, String> zone) throws IOException {
        this.zone = zone;
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread serve = new Thread(() -> serve(client));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Sends the last tail bytes of each answer a moment after the rest. */
    public void splitAnswers(int tail) {
        splitTail = tail;
    }

    /** Sends the answers in groups of count, each group in one TCP segment. */
    public void answerTogether(int count) {
        together = count;
    }

    /** Sends each answer, its length first, a byte at a time. */
    public void answerByteByByte() {
        byteByByte = true;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
            s.setTcpNoDelay(true);
            for (int answered = 1; true; answered++) {
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] answer = answer(query);
                if (byteByByte) {
                    for (byte b : java.nio.ByteBuffer.allocate(2 + answer.length).putShort((short) answer.length).put(answer).array()) {
                        out.write(b);
                        out.flush();
                        Thread.sleep(10);
                    }
                    continue;
                }
                out.writeShort(answer.length);
                if (answered % together != 0) {
                    out.write(answer);
                    continue;
                }
                out.write(answer, 0, answer.length - splitTail);
                out.flush();
                if (splitTail > 0) {
                    Thread.sleep(200);
                    out.write(answer, answer.length - splitTail, splitTail);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException ended) {
        }
    }

    /** The answer to a query of one question. */
    private byte[] answer(byte[] query) throws IOException {
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (query[at] != 0) {
            name.append(name.length() > 0 ? "." : "").append(new String(query, at + 1, query[at], "US-ASCII"));
            at += query[at] + 1;
        }
        int questionEnd = at + 5;
        int type = (query[at + 1] & 0xff) << 8 | query[at + 2] & 0xff;
        String address = zone.get(name.toString().toLowerCase());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(query, 0, 2);
        out.writeShort(0x8180 | (query[2] & 0x01) << 8 | (address == null ? 3 : 0));
        out.writeShort(1);
        out.writeShort(address != null && type == 1 ? 1 : 0);
        out.writeInt(0);
        out.write(query, 12, questionEnd - 12);
        if (address != null && type == 1) {
            out.writeShort(0xc00c);
            out.writeShort(1);
            out.writeShort(1);
            out.writeInt(300);
            out.writeShort(4);
            out.write(InetAddress.getByName(address).getAddress());
        }
        return bytes.toByteArray();
    }
}
