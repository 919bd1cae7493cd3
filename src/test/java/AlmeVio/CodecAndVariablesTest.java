package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** DataHolder's AES codec, and the system variable function over a session's tables. */
class CodecAndVariablesTest {
  // AES-256-CBC of "hello", key SHA-256("secret"), IV 00..0f (as openssl enc -aes-256-cbc gives it)
  static final String HELLO = "38f9d373cc6733cf9f28e76e19658d53";
  static final byte[] IV = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");

  @Test
  void dataHolderEncryptsWithTheTextsKey() {
    DataHolder holder = new DataHolder();
    holder.setText("secret");
    holder.setRawBytes(IV);
    assertEquals(HELLO, HexFormat.of().formatHex(holder.encrypt("hello".getBytes())));
    assertEquals("OPnTc8xnM8+fKOduGWWNUw==", holder.translate("hello"));
    holder.setFlag(true);
    assertEquals("hello", holder.translate("OPnTc8xnM8+fKOduGWWNUw=="));
    holder.setFlagB(true);
    assertEquals("hello", holder.translate(HELLO));
    holder.setText("other");
    assertThrows(CodecRuntimeException.class, () -> holder.decrypt(HexFormat.of().parseHex(HELLO)));
  }

  @Test
  void dataHolderFlushesTheStreamItReadToTheStreamItWrites() {
    long[] seen = new long[2];
    DataHolder holder = new DataHolder(new SqlComponent() {
      public void onNotify(int signal, String message) {}

      public void onProgress(long processed, int completed) {
        seen[0] = processed;
        seen[1] = completed;
      }
    });
    holder.setText("secret");
    holder.setRawBytes(IV);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    holder.writeTo(out);
    holder.readFrom(new ByteArrayInputStream("hello".getBytes()));
    assertEquals(0, out.size());
    holder.flush();
    assertEquals(HELLO, HexFormat.of().formatHex(out.toByteArray()));
    assertEquals(HELLO, HexFormat.of().formatHex(holder.getBufferBytes()));
    assertArrayEquals(new long[] {5, 100}, seen);
  }
  @Test
  void systemVariableReadsTheScopesTable() throws Exception {
    VariableTable global = new VariableTable();
    global.put("autocommit", "1");
    global.put("version", "5.0.0");
    SessionThread thread = new SessionThread(global);
    thread.getSystemVariables().session.put("autocommit", "0");
    SystemVariableFunction f = new SystemVariableFunction(id -> "7".equals(id) ? thread : null);
    assertEquals("1", f.evaluate(null, new Object[] {"AUTOCOMMIT", "GLOBAL", "7"}));
    assertEquals("0", f.evaluate(null, new Object[] {"autocommit", "SESSION", "7"}));
    assertEquals("0", f.evaluate(null, new Object[] {"autocommit", null, "7"}));
    assertEquals("5.0.0", f.evaluate(null, new Object[] {"version", "SESSION", "7"}));
    assertNull(f.evaluate(null, new Object[] {"sql_mode", "GLOBAL", "7"}));
  }
}
