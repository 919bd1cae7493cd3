package AlmeVio;

/**
 * A position into a CharBuffer, read-only for the code that holds it.
 */
class CursorView
{
   public CharBuffer buffer;

   public int position;

   public CursorView(CharBuffer buffer, int position)
   {
      this.buffer = buffer;
      this.position = position;
   }

   public CursorView() {}
}
