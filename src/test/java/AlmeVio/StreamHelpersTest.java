package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The byte and char helpers: seeking input, shared-buffer cursors, the write-only stream. */
class StreamHelpersTest {

  @Test
  void byteArrayInputSeeksMarksAndReads() throws Exception {
    ByteArrayInput in = new ByteArrayInput(new byte[] {10, 20, (byte) 200, 40, 50});
    assertEquals(10, in.read());
    in.mark();
    in.skip(1);
    assertEquals(200, in.read());
    in.reset();
    byte[] two = new byte[2];
    assertEquals(2, in.read(two, 0, 2));
    assertArrayEquals(new byte[] {20, (byte) 200}, two);
    in.seek(4);
    assertEquals(1, in.available());
    assertEquals(50, in.read());
    assertFalse(in.hasMore());
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(two, 0, 2));
    in.seek(3);
    assertArrayEquals(new byte[] {40, 50}, in.readAllBytes());
  }

  @Test
  void cursorsShareTheirBuffer() {
    CharBuffer buffer = new CharBuffer(48);
    BufferCursor cursor = new BufferCursor(buffer, 0);
    BufferCursor copy = cursor.copy();
    copy.advance(3);
    copy.setCurrentChar('x');
    cursor.setPosition(3);
    assertEquals('x', cursor.currentChar());

    MemoryCursor entry = BufferCursor.toCharCursor(new BufferCursor(buffer, 12));
    entry.setLongValue(-1234567890123L);
    assertEquals(-1234567890123L, MemoryCursor.snapshot(entry).copy().buffer.readLong(20));
    assertEquals(36, entry.advance(2));
    assertNull(BufferCursor.toNullableCursor(null));
    MemoryCursor loose = new MemoryCursor();
    loose.setLongValue(7);
    assertEquals(7, loose.getLongValue());
  }

  @Test
  void streamOutputAdapterWritesAndAppends(@TempDir Path dir) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamOutputAdapter stream = new StreamOutputAdapter(out);
    stream.write("abcdef".getBytes(), 1, 3);
    assertEquals(-1, stream.read(new byte[4]));
    assertEquals("bcd", out.toString());

    String file = dir.resolve("log.txt").toString();
    for (String s : new String[] {"one ", "two"}) {
      StreamOutputAdapter log = new StreamOutputAdapter(file);
      log.write(s.getBytes());
      log.close();
    }
    assertEquals("one two", Files.readString(Path.of(file)));
  }
}
