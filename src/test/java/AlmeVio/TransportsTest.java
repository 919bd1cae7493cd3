package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import dnsstub.DnsStandIn;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

/** Frames and packets that read back what they write, HPACK, and the framing of transports. */
class TransportsTest {

  private static Vector<HeaderField> fields(String... nameValues) {
    Vector<HeaderField> headers = new Vector<>();
    for (int i = 0; i < nameValues.length; i += 2) headers.add(new HeaderField(nameValues[i], nameValues[i + 1]));
    return headers;
  }

  private static List<String> text(Vector headers) {
    List<String> out = new ArrayList<>();
    for (Object h : headers) out.add(((HeaderField) h).getName() + ": " + ((HeaderField) h).getValue());
    return out;
  }

  @Test
  void hpackMatchesTheRfcExampleAndHeadersFramesReadBack() {
    // RFC 7541 C.4.1: the first request, Huffman-coded, with an empty dynamic table.
    byte[] rfc = HexFormat.of().parseHex("828684418cf1e3c2e5f23a6ba0ab90f4ff");
    Vector<HeaderField> request = fields(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com");
    assertArrayEquals(rfc, HeadersFrame.encodeHeaders(true, request, new HeaderTable(), ""));
    Http2Connection reader = new Http2Connection(new Http2Session());
    assertEquals(text(request), text(HeadersFrame.decodeHeaders(rfc, 0, rfc.length, reader)));
    // C.3.1 is the same request without Huffman coding; here after a table size update to 2048.
    byte[] plain = HexFormat.of().parseHex("3fe10f828684410f7777772e6578616d706c652e636f6d");
    Http2Session updated = new Http2Session();
    assertEquals(text(request), text(HeadersFrame.decodeHeaders(plain, 0, plain.length, new Http2Connection(updated))));
    assertEquals(2048, updated.getHeaderTableSize());
    assertTrue(updated.getLog().contains("SETTINGS_HEADER_TABLE_SIZE : 2048."));

    Http2Session session = new Http2Session();
    session.setConnectionHeader("x-private");
    Http2Connection writer = new Http2Connection(session);
    writer.headers = fields(":method", "POST", "x-private", "secret", "content-type", "text/plain", "x-long", "y".repeat(300));
    for (int i = 0; i < 2; i++) {
      HeadersFrame out = new HeadersFrame(writer);
      out.setEndHeadersFlag();
      HeadersFrame in = new HeadersFrame(reader);
      in.decode(out.encode());
      assertTrue(in.isEndHeaders());
      assertEquals(text(writer.headers), text(in.getHeaders()));
    }
    assertEquals(-1, session.getEncoderTable().indexOfName("x-private"));

    // A padding as long as the payload is a protocol error.
    Frame padded = new Frame();
    padded.setType(1);
    padded.setFlags(0x8);
    padded.setPayload(new byte[] {5, 0, 0, 0, 0});
    DecodeException bad = assertThrows(DecodeException.class, () -> new HeadersFrame(reader).decode(padded.encode()));
    assertEquals(1, bad.getCode());
  }

  @Test
  void blocksAndPacketsReadBackWhatTheyWrite() {
    TypedBlock block = new TypedBlock(new ByteBuf(new TypedBlock(7, new byte[] {1, 2, 3}).toBytes()));
    assertEquals(7, block.type);
    assertArrayEquals(new byte[] {1, 2, 3}, block.data);
    assertEquals(0, new TypedBlock(new ByteBuf(new TypedBlock(1, null).toBytes())).data.length);
    assertThrows(DecodeException.class, () -> new TypedBlock(new ByteBuf(new byte[] {0, 0, 0, 1, 0, 0, 0, 9, 1})));

    SequencedPacket packet = new SequencedPacket();
    packet.setSequence(0x01020304);
    byte[] bytes = packet.toBytes();
    assertArrayEquals(new byte[] {3, 0, 0, 0, 4, 1, 2, 3, 4}, bytes);
    SequencedPacket read = new SequencedPacket();
    read.fromBytes(bytes);
    assertEquals(0x01020304, read.getSequence());
  }

  @Test
  void lengthPrefixedFramesGoOutPrefixedAndComeBackWhole() {
    List<String> events = new ArrayList<>();
    Transport transport = new Transport() {
      public void send(byte[] data) { events.add("sent " + HexFormat.of().formatHex(data)); }
      public void close(boolean force, boolean quiet) { events.add("closed"); }
      public String getSessionId() { return "s1"; }
      public String getConnectionId() { return "c1"; }
    };
    FrameSink sink = new FrameSink() {
      public void deliver(byte[] frame, String session, String connection) { events.add(new String(frame) + " " + session + "/" + connection); }
      public void reportError(int code, String message) { events.add("error " + code + " " + message); }
    };
    LengthPrefixedWriter writer = new LengthPrefixedWriter(sink, transport);
    writer.sendFrame("hi".getBytes());
    writer.onData(new byte[] {0}, false);
    writer.onData(new byte[] {3, 'a'}, false);
    writer.onData("bc".getBytes(), false);
    writer.onError(10, "reset");
    assertEquals(List.of("sent 00026869", "a s1/c1", "bc s1/c1", "closed", "error 10 reset"), events);
  }

  /** A DNS query of one question for the name and type, recursion asked. */
  private static byte[] query(int id, String name, int type) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
    for (String label : name.split("\\.")) {
      out.write(label.length());
      out.writeBytes(label.getBytes());
    }
    out.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
    return out.toByteArray();
  }

  /** The settings and answers of the DNS client a test runs. */
  private final DnsConfig config = new DnsConfig();

  /** Runs the exchange on an active DnsTransportController on TCP to the stand-in, then closes both. */
  private void exchange(DnsStandIn server, ThrowingConsumer<DnsTransportController> exchange) throws Throwable {
    config.serverHost = "127.0.0.1";
    config.serverPort = server.getPort();
    DnsTransportController dns = new DnsTransportController(null, null, config);
    try {
      dns.setActive(true);
      exchange.accept(dns);
    } finally {
      dns.closeAll();
      server.stop();
    }
  }

  @Test
  void dnsQueriesGoOverTcpWithTheirLengthAndTheAnswersComeBack() throws Throwable {
    DnsStandIn server = new DnsStandIn(Map.of("db.example.org", "10.1.2.3"));
    server.splitAnswers(2);
    exchange(server, dns -> {
      assertEquals(104, assertThrows(DecodeException.class, () -> dns.setActive(true)).getCode());
      byte[] q = query(0x1234, "db.example.org", 1);
      dns.sendQuery(q, q.length);
      byte[] answer = config.awaitResponse(0);
      assertEquals(0x1234, ByteUtil.readInt(answer, 0, 2));
      assertEquals(0, answer[3] & 0x0f);
      assertArrayEquals(new byte[] {10, 1, 2, 3}, java.util.Arrays.copyOfRange(answer, answer.length - 4, answer.length));
      q = query(0x0042, "nobody.example.org", 1);
      dns.sendQuery(q, q.length);
      answer = config.awaitResponse(1);
      assertEquals(0x0042, ByteUtil.readInt(answer, 0, 2));
      assertEquals(3, answer[3] & 0x0f);
      assertEquals("127.0.0.1:" + server.getPort(), config.responses.get(1)[1]);
    });
  }

  @Test
  void dnsAnswersThatComeInOneReadAreHandedOnEachAlone() throws Throwable {
    DnsStandIn server = new DnsStandIn(Map.of("db.example.org", "10.1.2.3"));
    server.answerTogether(2);
    exchange(server, dns -> {
      byte[] q = null;
      for (int id = 1; id <= 4; id++) {
        q = query(id, "db.example.org", 1);
        dns.sendQuery(q, q.length);
      }
      for (int id = 1; id <= 4; id++) {
        byte[] answer = config.awaitResponse(id - 1);
        assertEquals(id, ByteUtil.readInt(answer, 0, 2));
        assertEquals(q.length + 16, answer.length);
      }
    });
  }

  @Test
  void dnsAnswersThatComeAByteAtATimeAreHandedOnWhole() throws Throwable {
    DnsStandIn server = new DnsStandIn(Map.of("db.example.org", "10.1.2.3"));
    server.answerByteByByte();
    config.timeout = 3;
    exchange(server, dns -> {
      byte[] q = query(7, "db.example.org", 1);
      dns.sendQuery(q, q.length);
      byte[] answer = config.awaitResponse(0);
      assertEquals(7, ByteUtil.readInt(answer, 0, 2));
      assertEquals(q.length + 16, answer.length);
    });
  }

  @Test
  void anIdleDnsConnectionStillAnswersItsNextQuery() throws Throwable {
    config.timeout = 3;
    exchange(new DnsStandIn(Map.of("db.example.org", "10.1.2.3")), dns -> {
      byte[] q = query(1, "db.example.org", 1);
      dns.sendQuery(q, q.length);
      // the connection's 60 s read timeout cut to 100 ms, for the reads begun after the next answer
      java.lang.reflect.Field field = DnsTransportController.class.getDeclaredField("tcpSession");
      field.setAccessible(true);
      Object session = field.get(dns);
      field = TcpTransport.class.getDeclaredField("socket");
      field.setAccessible(true);
      ((java.net.Socket) field.get(session)).setSoTimeout(100);
      for (int i = 0; i < 3; i++) {
        assertNotNull(config.awaitResponse(i));
        Thread.sleep(300);
        dns.sendQuery(q, q.length);
      }
      assertNotNull(config.awaitResponse(3));
    });
  }

  @Test
  void sshChannelKeepsTerminalModesExitStatusAndFilteredOutput() {
    List<String> out = new ArrayList<>();
    AbstractSshChannel ssh = new AbstractSshChannel(null, null) {
      public void sendText(String text) { writeData(text.getBytes(), 0, text.length()); }
      public void onStdout(byte[] data) { out.add("out " + new String(data)); }
      public void onStderr(byte[] data) { out.add("err " + new String(data)); }
    };
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    ssh.channel = new Channel() {
      public boolean isOpen() { return true; }
      public void write(byte[] data, int offset, int length) { sent.write(data, offset, length); }
    };
    ssh.setTerminalModes("53=1, 3=127");
    assertArrayEquals(new byte[] {53, 0, 0, 0, 1, 3, 0, 0, 0, 127, 0}, ssh.terminalModes);
    assertEquals("53=1,3=127", ssh.getTerminalModes());
    ssh.setTerminalModes("128=38400,129=38400");
    assertArrayEquals(new byte[] {(byte) 128, 0, 0, (byte) 0x96, 0, (byte) 129, 0, 0, (byte) 0x96, 0, 0}, ssh.terminalModes);
    assertEquals("", ssh.handleProperty(new PropertyRequest("TerminalWidth", "132")));
    assertEquals("132", ssh.handleProperty(new PropertyRequest("terminalwidth", null)));
    assertEquals(201, assertThrows(DecodeException.class, () -> ssh.handleProperty(new PropertyRequest("Colour", null))).getCode());
    ssh.send("ls\n");
    assertEquals("ls\n", sent.toString());

    boolean[] reply = {false};
    ByteBuf status = new ByteBuf();
    status.writeInt(2);
    ssh.onChannelRequest(ssh.channel, "exit-status", new ByteBuf(status.toByteArray()), reply);
    assertEquals(2, ssh.exitStatus);
    assertTrue(reply[0]);
    ByteBuf signal = new ByteBuf();
    for (String field : new String[] {"KILL", "", "killed", "en"}) {
      if (field.isEmpty()) signal.writeByteValue(1);
      else { signal.writeInt(field.length()); signal.writeBytes(field.getBytes()); }
    }
    ssh.onChannelRequest(ssh.channel, "exit-signal", new ByteBuf(signal.toByteArray()), reply);
    assertEquals("KILL", ssh.getExitSignal());
    ssh.onChannelRequest(ssh.channel, "keepalive@openssh.com", new ByteBuf(), reply);
    assertFalse(reply[0]);

    ssh.setFilterEnabled(true);
    byte[] colored = "\u001b[1mhi\u001b[0m!".getBytes();
    ByteBuf data = new ByteBuf();
    data.writeInt(colored.length);
    data.writeBytes(colored);
    ssh.onChannelData(ssh.channel, new ByteBuf(data.toByteArray()));
    ByteBuf other = new ByteBuf();
    other.writeInt(2);
    ssh.onExtendedData(ssh.channel, new ByteBuf(other.toByteArray()));
    assertEquals(List.of("out hi!"), out);
    assertEquals("Unexpected channel extended data type: 2.", ssh.lastError.getMessage());
    assertTrue(ssh.getLog().contains("[Error 304] Unexpected channel extended data type: 2."));
  }
}
