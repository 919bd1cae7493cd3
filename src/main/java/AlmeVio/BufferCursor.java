/*
 * Holds a position in a shared CharBuffer that callers move by hand; reads and writes go to the
 * character at that position. copy and the three converters build new cursors on the same buffer
 * at the same position, so a write through any of them shows through all.
 */
package AlmeVio;

class BufferCursor
{
   public CharBuffer buffer;
   
   public int position;

   public BufferCursor(CharBuffer buffer, int position)
   {
      this.buffer = buffer;
      this.position = position;
   }

   public int getPosition()
   {
      return position;
   }

   public void setPosition(int position)
   {
      this.position = position;
   }

   public void advance(int b)
   {
      position += b;
   }

   public char currentChar()
   {
      return buffer.charAt(position);
   }

   public void setCurrentChar(char ch)
   {
      buffer.setCharAt(position, ch);
   }

   public BufferCursor copy()
   {
      return new BufferCursor(buffer, position);
   }

   public static MemoryCursor toCharCursor(BufferCursor bufferCursor)
   {
      return new MemoryCursor(bufferCursor.buffer, bufferCursor.position);
   }

   /**
    * A null cursor gives null rather than an exception.
    */
   public static NullableCursor toNullableCursor(BufferCursor bufferCursor)
   {
      if (bufferCursor == null)
      {
         return null;
      }
      else
      {
         return new NullableCursor(bufferCursor.buffer, bufferCursor.position);
      }
   }

   public static CursorView toCursorView(BufferCursor bufferCursor)
   {
      return new CursorView(bufferCursor.buffer, bufferCursor.position);
   }
}
