package AlmeVio;

/** Byte and string helpers. */
class ByteUtil
{
   static boolean isEmpty(String s)
   {
      return s == null || s.length() == 0;
   }
}
