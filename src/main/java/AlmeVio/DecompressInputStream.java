package AlmeVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Reads gzip data member by member: hasMoreMembers reads the next header (stored name and comment
 * kept), read inflates the member, finishMember checks its CRC-32 and size (code 127), nextMember
 * moves on. Before acceptAll only the first member is read.
 */
class DecompressInputStream extends DecompressingInputStream
{
   private boolean headerRead;
   private boolean footerRead;
   private boolean finished;
   private boolean allMembers;
   private int members;
   private byte[] name = new byte[0];
   private byte[] comment = new byte[0];
   private String encoding = "ISO-8859-1";
   private long memberSize;
   private long totalSize;

   DecompressInputStream(InputStream in)
   {
      super(in);
      checksum = new Crc32Checksum();
   }

   public void setCloseSource(boolean close)
   {
      setCloseUnderlying(close);
   }

   public void setEncoding(String encoding)
   {
      this.encoding = encoding;
   }

   public void acceptAll()
   {
      allMembers = true;
   }

   /** True at the end of the data. */
   public boolean isFinished()
   {
      return finished;
   }

   /** Reads the next member's header if not read yet; false at the end of the data. */
   public boolean hasMoreMembers() throws DecodeException
   {
      if (headerRead)
         return true;
      try
      {
         return readHeader();
      }
      catch (DecodeException e)
      {
         throw e;
      }
      catch (IOException e)
      {
         throw new DecodeException(e);
      }
   }

   private boolean readHeader() throws IOException
   {
      int first = input.read();
      if (first < 0 || (members > 0 && !allMembers))
      {
         finished = true;
         return false;
      }
      bytesRead++;
      if (first != 0x1f || headerByte() != 0x8b || headerByte() != 8)
         throw new DecodeException(102, "The header is invalid.");
      int flags = headerByte();
      for (int i = 0; i < 6; i++)
         headerByte();
      if ((flags & 4) != 0)
      {
         int length = headerByte() | headerByte() << 8;
         for (int i = 0; i < length; i++)
            headerByte();
      }
      name = (flags & 8) != 0 ? headerText() : new byte[0];
      comment = (flags & 16) != 0 ? headerText() : new byte[0];
      if ((flags & 2) != 0)
      {
         headerByte();
         headerByte();
      }
      headerRead = true;
      members++;
      return true;
   }

   private int headerByte() throws IOException
   {
      int value = input.read();
      if (value == -1)
         throw new DecodeException(102, "The header is invalid.");
      bytesRead++;
      return value;
   }

   private byte[] headerText() throws IOException
   {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      for (int b; (b = headerByte()) != 0; )
         text.write(b);
      return text.toByteArray();
   }

   public String getFileName() throws IOException
   {
      return new String(name, encoding);
   }

   public String getComment() throws IOException
   {
      return new String(comment, encoding);
   }

   /** The bytes of the current member inflated so far (all of it once finished). */
   public long getMemberSize()
   {
      return memberSize;
   }

   public long getTotalSize()
   {
      return totalSize;
   }

   public int read(byte[] b, int off, int len) throws IOException
   {
      if (!headerRead && !hasMoreMembers())
         return -1;
      int n = super.read(b, off, len);
      if (n > 0)
      {
         memberSize += n;
         totalSize += n;
      }
      return n;
   }

   /** Reads the rest of the member and checks its footer. */
   public void finishMember() throws IOException
   {
      byte[] rest = new byte[4096];
      while (read(rest, 0, rest.length) > 0)
      {
      }
      verifyFooter();
   }

   protected void verifyFooter() throws IOException
   {
      if (footerRead)
         return;
      footerRead = true;
      byte[] footer = readFooterBytes(8);
      if (decodeLittleEndian(footer, 0, 4) != checksum.getValue()
         || decodeLittleEndian(footer, 4, 4) != (int)memberSize)
         throw new DecodeException(127, "The CRC checksum is incorrect.");
   }

   /** Starts the next member with the input the last one left over. */
   public void nextMember()
   {
      byte[] rest = inflater.readBytes(buffer.length);
      input = new SequenceInputStream(new ByteArrayInputStream(rest), input);
      inflater = new DecompressEngine();
      checksum = new Crc32Checksum();
      memberSize = 0;
      headerRead = false;
      footerRead = false;
   }
}
