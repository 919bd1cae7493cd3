package AlmeVio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Unix compress (.Z): LZW with codes of 9 up to options' maxBits bits, block mode (code 256 clears
 * the table when it is full). Expanding uses Apache Commons Compress.
 */
class StreamCopier
{
   private OutputStream out;
   private long bitBuffer;
   private int bitCount;
   private int width = 9;
   private int codesAtWidth;

   private StreamCopier(OutputStream out)
   {
      this.out = out;
   }

   static void compress(InputStream in, OutputStream out, ArchiveOptions options, long totalBytes) throws IOException
   {
      int maxBits = options == null ? 16 : options.maxBits;
      out.write(new byte[] {0x1f, (byte)0x9d, (byte)(0x80 | maxBits)});
      in = new BufferedInputStream(in);
      StreamCopier coder = new StreamCopier(out);
      Hashtable<Integer, Integer> table = new Hashtable<Integer, Integer>();
      int next = 257;
      int prefix = in.read();
      for (int c; prefix >= 0 && (c = in.read()) >= 0; )
      {
         Integer code = table.get(prefix << 8 | c);
         if (code != null)
         {
            prefix = code;
            continue;
         }
         coder.writeCode(prefix);
         // Like compress(1), the width grows once the next free code no longer fits; the codes
         // of the old width are padded to a group of eight first.
         if (next >= 1 << coder.width && coder.width < maxBits)
            coder.pad(coder.width + 1);
         if (next < 1 << maxBits)
            table.put(prefix << 8 | c, next++);
         else
         {
            coder.writeCode(256);
            coder.pad(9);
            table.clear();
            next = 257;
         }
         prefix = c;
      }
      if (prefix >= 0)
         coder.writeCode(prefix);
      if (coder.bitCount > 0)
         out.write((int)coder.bitBuffer);
      out.flush();
   }

   private void writeCode(int code) throws IOException
   {
      bitBuffer |= (long)code << bitCount;
      bitCount += width;
      codesAtWidth++;
      for (; bitCount >= 8; bitCount -= 8, bitBuffer >>>= 8)
         out.write((int)bitBuffer);
   }

   private void pad(int newWidth) throws IOException
   {
      while (codesAtWidth % 8 != 0)
         writeCode(0);
      codesAtWidth = 0;
      width = newWidth;
   }

   static void expand(InputStream in, OutputStream out, ArchiveOptions options, long totalBytes) throws IOException
   {
      new ZCompressorInputStream(in).transferTo(out);
   }
}
