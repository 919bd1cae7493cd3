package AlmeVio;

/**
 * Writes each given text as a line.
 */
public class LineWriter extends TextWriterBase
{

   public LineWriter()
   {
      // Has no consumer.
      this(null);
   }

   public LineWriter(BulkQueryHandler consumer)
   {
      super(consumer);
   }

   public void updateText(String value)
   {
      write(value);
      endLine();
   }
}
