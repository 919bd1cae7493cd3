package AlmeVio;

/**
 * A DerOutputStream written byte by byte, or element by element: startSequence ... endSequence
 * makes what is written between them the content of a SEQUENCE.
 */
class ByteWriter extends DerOutputStream {
  private final java.util.Stack<Integer> sequences = new java.util.Stack<Integer>();

  public void startSequence() {
    sequences.push(count);
  }

  public void endSequence() {
    int start = sequences.pop();
    byte[] content = java.util.Arrays.copyOfRange(buf, start, count);
    count = start;
    write(element(0x30, content));
  }

  /**
   * Text as Asn1Reader.readString reads it back: dotted numbers as an OBJECT IDENTIFIER, other
   * text as a UTF8String.
   */
  public void writeString(String text) {
    if (!text.matches("[0-2]\\.\\d+(\\.\\d+)*")) {
      write(element(0x0c, text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
      return;
    }
    String[] arcs = text.split("\\.");
    java.io.ByteArrayOutputStream oid = new java.io.ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      long arc = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
      int groups = 1;
      while (arc >>> (7 * groups) != 0) groups++;
      for (int g = groups - 1; g >= 0; g--) oid.write((int) ((arc >>> (7 * g)) & 0x7f) | (g > 0 ? 0x80 : 0));
    }
    write(element(0x06, oid.toByteArray()));
  }

  /** Bytes as one element of the tag; a BIT STRING (3) gets its leading count of unused bits, 0. */
  public void writeBytes(byte[] data, int tag) {
    byte[] content = data;
    if (tag == 3) {
      content = new byte[data.length + 1];
      System.arraycopy(data, 0, content, 1, data.length);
    }
    write(element(tag, content));
  }

  public void writeByte(byte value) {
    write(value);
  }
}
