package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes one gzip member: header (stored name, comment, modification time; the header option's
 * bits 1 FTEXT and 2 FHCRC), deflated data, CRC-32 and size. The compressed bytes also go to the
 * progress component, if any; out may be null.
 */
class CompressOutputStream extends OutputStream
{
   private final OutputStream out;
   private final String encoding;
   private final ComponentInterface progress;
   private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
   private final CRC32 crc = new CRC32();
   private final byte[] buffer = new byte[4096];
   private String fileName = "";
   private String comment = "";
   private long modifiedTime;
   private int headerOption;
   private boolean headerWritten;
   private long size;

   CompressOutputStream(OutputStream out, String encoding, ComponentInterface progress)
   {
      this.out = out;
      this.encoding = encoding;
      this.progress = progress;
   }

   public void setFileName(String fileName)
   {
      this.fileName = fileName;
   }

   public void setComment(String comment)
   {
      this.comment = comment;
   }

   public void setModifiedTime(long modifiedTime)
   {
      this.modifiedTime = modifiedTime;
   }

   public void setHeaderOption(int headerOption)
   {
      this.headerOption = headerOption;
   }

   private void writeHeader() throws IOException
   {
      headerWritten = true;
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      int flags = (headerOption & 3) | (fileName.length() > 0 ? 8 : 0) | (comment.length() > 0 ? 16 : 0);
      header.write(new byte[] {0x1f, (byte)0x8b, 8, (byte)flags});
      writeInt(header, (int)(modifiedTime / 1000));
      header.write(new byte[] {0, (byte)255});
      if (fileName.length() > 0)
      {
         header.write(fileName.getBytes(encoding));
         header.write(0);
      }
      if (comment.length() > 0)
      {
         header.write(comment.getBytes(encoding));
         header.write(0);
      }
      if ((flags & 2) != 0)
      {
         CRC32 headerCrc = new CRC32();
         headerCrc.update(header.toByteArray());
         header.write((int)headerCrc.getValue());
         header.write((int)headerCrc.getValue() >> 8);
      }
      emit(header.toByteArray(), header.size());
   }

   private static void writeInt(OutputStream to, int value) throws IOException
   {
      for (int i = 0; i < 4; i++, value >>= 8)
         to.write(value);
   }

   private void emit(byte[] b, int len) throws IOException
   {
      if (out != null)
         out.write(b, 0, len);
      if (progress != null)
         progress.writeBuffer(b, 0, len);
   }

   public void write(int b) throws IOException
   {
      write(new byte[] {(byte)b}, 0, 1);
   }

   public void write(byte[] b, int off, int len) throws IOException
   {
      if (!headerWritten)
         writeHeader();
      crc.update(b, off, len);
      size += len;
      deflater.setInput(b, off, len);
      while (!deflater.needsInput())
         emit(buffer, deflater.deflate(buffer));
   }

   /** Ends the member; the output stream is left open. */
   public void close() throws IOException
   {
      if (deflater.finished())
         return;
      if (!headerWritten)
         writeHeader();
      deflater.finish();
      while (!deflater.finished())
         emit(buffer, deflater.deflate(buffer));
      deflater.end();
      ByteArrayOutputStream footer = new ByteArrayOutputStream();
      writeInt(footer, (int)crc.getValue());
      writeInt(footer, (int)size);
      emit(footer.toByteArray(), 8);
   }
}
