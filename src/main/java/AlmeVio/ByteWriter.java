package AlmeVio;

/**
 * A DerOutputStream written byte by byte.
 */
class ByteWriter extends DerOutputStream {
  public void writeByte(byte value) {
    write(value);
  }
}
