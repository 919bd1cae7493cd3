package AlmeVio;

/**
 * A fixed block of chars that cursors share; a long takes four chars, high part first.
 */
class CharBuffer
{
   private final char[] chars;

   public CharBuffer(int size)
   {
      chars = new char[size];
   }

   public char charAt(int index)
   {
      return chars[index];
   }

   public void setCharAt(int index, char ch)
   {
      chars[index] = ch;
   }

   public long readLong(int index)
   {
      long value = 0;
      for (int i = 0; i < 4; i++)
      {
         value = (value << 16) | chars[index + i];
      }
      return value;
   }

   public void writeLong(int index, long value)
   {
      for (int i = 3; i >= 0; i--)
      {
         chars[index + i] = (char) value;
         value >>>= 16;
      }
   }
}
