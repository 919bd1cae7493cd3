/*
 * Serves bytes one at a time or in blocks from an in-memory array, with seek, skip and a
 * single-use mark and reset. A null array is replaced by an empty one, so every read then reports
 * end of data.
 */
package AlmeVio;

import java.io.IOException;

public class ByteArrayInput extends SeekableInput {

  private static byte EMPTY[] = {};

  private byte[] data;
  /**
   * Index of the last byte consumed, -1 before the first read; the next byte always comes from
   * position + 1.
   */
  private int position;
  private int count;
  private int markPosition = -1;

  public ByteArrayInput(byte[] data) {
    this.position = -1;
    if (data != null) {
      this.data = data;
      this.count = data.length;
    } else {
      this.data = EMPTY;
      this.count = 0;
    }
  }

  @Override
  public void mark() throws java.io.IOException {
    this.markPosition = this.position;
  }

  @Override
  public void reset() throws java.io.IOException {
    if (this.markPosition > -1) {
      this.position = this.markPosition;
    }
    // The mark is cleared on every reset, so a second reset without a new mark leaves the position
    // alone.
    this.markPosition = -1;
  }

  @Override
  public void seek(int index) throws java.io.IOException {
    this.position = (index - 1);
  }

  @Override
  public int available() throws java.io.IOException {

    return this.count - (this.position + 1);
  }

  @Override
  public boolean hasMore() throws java.io.IOException {
    return (this.position + 1 < this.count);
  }

  @Override
  public void skip(int howMuch) throws java.io.IOException {
    this.position += howMuch;
  }

  @Override
  public int read() throws IOException {
    // Masking yields 0..255, which keeps a 0xFF byte apart from the -1 end marker.
    return hasMore() ? (0xFF & this.data[++this.position]) : -1;
  }

  @Override
  public int read(byte[] bytesData, int offset, int length) throws IOException {

    if (!hasMore()) {
      return -1;
    }
    // Clips the request to what remains: with 3 bytes left, asking for 10 copies 3 and returns 3.
    length = Math.min(length, available());
    System.arraycopy(this.data, this.position + 1, bytesData, offset, length);

    this.position += length;

    return length;
  }

}
