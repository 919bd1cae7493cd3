package AlmeVio;

class MemoryCursor extends CursorView
{
  /**
   * Used only when no buffer backs this cursor.
   */
  private long longValue;
  
  public MemoryCursor(CharBuffer buffer, int position)
  {
    super(buffer, position);
  }
  
  public MemoryCursor() {}
  
  // Without a backing buffer the value is kept locally; otherwise it sits 8 bytes into the entry.
  public long getLongValue()
  {
    if (buffer == null) {
      return longValue;
    }
    return buffer.readLong(position + 8);
  }
  
  public void setLongValue(long aValue)
  {
    if (buffer == null) {
      longValue = aValue;
    } else {
      buffer.writeLong(position + 8, aValue);
    }
  }
  
  public static BufferCursor snapshot(MemoryCursor cursor)
  {
    return new BufferCursor(cursor.buffer, cursor.position);
  }
  
  // Entries are 12 bytes wide.
  public int advance(int len)
  {
    // Moves the position forward by len entries and returns the new position, so advancing 2 adds
    // 24.
    return position += 12 * len;
  }
}
