/*
 * Reads a Zip archive's central directory from a file, byte array or stream into an array of
 * ZipEntry objects, then serves decoded per-entry streams and rewrites the archive to drop or
 * replace entries. Each constructor ends in readCentralDirectory, which finds the end record by
 * scanning backwards, switches to the Zip64 end record when fields hold the 0xFFFFFFFF marker, and
 * parses every central record. getInputStream checks the local header against the central record,
 * then stacks decryption and decompression streams over the entry's raw bytes. removeEntries and
 * updateEntries write a new archive to a temporary file, replace the original with it and parse it
 * again. All reads go through the shared reader, whose position every helper advances, so each
 * read must follow the right seek.
 */
package AlmeVio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZipFile 
{  
  /**
   * 32-bit all-ones value the Zip format uses to mean the real value sits in the Zip64 extra
   * field; also the file length above which the file constructor turns on Zip64 up front.
   */
  static final long zip64Magic = 0xFFFFFFFFL;

  /**
   * Set when the file is longer than 0xFFFFFFFF bytes or any directory field holds the marker; it
   * decides whether central extras are searched for Zip64 values and whether rewrites emit the
   * Zip64 end records.
   */
  protected boolean zip64;
  /**
   * When true, skips the "total disks is 1" check in the Zip64 locator and the version cap of 45
   * in the Zip64 end record.
   */
  private boolean lenient;   
  /**
   * Created the first time an AES entry is parsed and handed to every AesInputStream.
   */
  DecryptionCache aesCache;  
  RandomAccessReader reader;
  /**
   * Central directory order; close and refresh set it to null, which getInputStream treats as a
   * closed archive.
   */
  ZipEntry[] entries;
  /**
   * Replaced by the Zip64 value or by a signature scan when the recorded offset is wrong; the
   * rewrite methods also use it as the end of the last entry's local data.
   */
  long centralDirOffset;
  /**
   * An empty string selects ArrayUtil's default decode and encode.
   */
  String encoding;
  String comment;
  String fileName;
  private boolean useJavaInflater;
  /**
   * An empty array means no password; getInputStream then refuses encrypted entries with code 105.
   */
  protected byte[] password;
  /**
   * Stays -1 until a central directory has been read.
   */
  public int entryCount;
  private ZipListener listener;
  /**
   * Scratch buffer shared with extractExtraField: once a Zip64 block is extracted with setToNull,
   * it holds the remaining extra data with that block cut out.
   */
  byte[] extraData;
  /**
   * Allocated at 2000 bytes on the first copyData call and reused after that.
   */
  private byte[] copyBuffer;

  /**
   * File timestamp taken by beginEdit and compared by refresh and isModified; reset to zero by
   * endEdit.
   */
  private long lastModified;
  /**
   * True from beginEdit until endEdit or refresh, while the reader is already closed, so close
   * must not close it again.
   */
  private boolean deferred;

  public void setPassword(byte[] password) 
  {
    this.password = password;
  }  

  /**
   * Sets the defaults the other constructors build on; it opens no reader and reads no directory.
   */
  public ZipFile(ZipListener listener) 
  {
    this.zip64 = false;
    this.lenient = false;
    this.aesCache = null;
    this.centralDirOffset = 0;
    this.encoding = "";
    this.comment = "";
    this.fileName = "";
    this.useJavaInflater = false;
    this.password = new byte[0];
    this.entryCount = -1;
    this.extraData = null;
    this.lastModified = 0;
    this.deferred = false;

    this.listener = listener;
  }  

  /**
   * Opens the file read-only and parses it straight away.
   */
  public ZipFile(String fileName, String encoding, ZipListener listener, boolean lenient) throws Exception  
  {
    this(listener);

    this.lenient = lenient;
    this.encoding = encoding;

    this.fileName = fileName;
        
    File file = new File(fileName);
    if (file.length() > zip64Magic) 
    {
      zip64 = true;
    }

    reader = new RandomAccessReader(file, "r");
    try
    {
      readCentralDirectory();
    }
    catch (Exception ex)
    {
      // Without this close, a file that fails to parse would keep its handle open, because the
      // caller never gets an object to close.
      reader.close();
      throw ex;
    }
  }

  /**
   * Parses an archive held fully in memory; the edit methods check reader.isFile() and reject such
   * readers.
   */
  public ZipFile(byte[] array, String encoding, ZipListener listener, boolean lenient) throws IOException 
  {
    this(listener);

    this.lenient = lenient;
    this.encoding = encoding;
    fileName = "";
    reader = new RandomAccessReader(array);
    readCentralDirectory();
  }

  public ZipFile(InputStream stream, String encoding, ZipListener listener, boolean lenient) throws IOException 
  {
    this(listener);

    this.lenient = lenient;
    this.encoding = encoding;
    this.fileName = "";
    reader = new RandomAccessReader(stream);
    // The whole stream is buffered first, because readCentralDirectory seeks backwards from the
    // end.
    reader.readFully();
    readCentralDirectory();
  }

  public void setUseJavaInflater(boolean useJavaInflater) 
  {
    this.useJavaInflater = useJavaInflater;
  }

  /**
   * Builds a little-endian value from the highest byte down, shifting left eight bits each time;
   * e.g. bytes {0x34, 0x12} with size 2 give 0x12 and then 0x1234.
   */
  private static long readUnsigned(byte[] array, int offset, int size) throws IOException 
  {
    if (offset > array.length - (size - 1)) throw new IOException("Internal out of bounds error in ParseLeShort.");
    long result = 0;

    for (int i = size - 1; i >= 0; --i) 
      result = (result << 8) | (array[offset + i] & 0xFF);

    return result;
  }

  public static int readUShort(byte[] array, int offset) throws IOException 
  {
    return (int) readUnsigned(array, offset, 2);
  }

  /**
   * The cast to int makes values above 0x7FFFFFFF negative, so callers that need them unsigned
   * must mask with 0xFFFFFFFFL.
   */
  public static int readInt(byte[] array, int offset) throws IOException 
  {
    return (int) readUnsigned(array, offset, 4);
  }

  public static long readLong(byte[] array, int offset) throws IOException 
  {
    return readUnsigned(array, offset, 8);
  }

  /**
   * Masking to 0..255 keeps the shifts in readShort free of sign extension.
   */
  int readByte() throws IOException 
  {
    int b1 = reader.readByte();
    return b1 & 0xFF;
  }

  /**
   * The first byte is the low one: bytes 0x50, 0x4B give 0x4B50.
   */
  int readShort() throws IOException 
  {
    int b1 = readByte();
    int b2 = readByte();
    return b1 | (b2 << 8);
  }

  /**
   * Low half first; the result can be negative, which is why callers mask it to a long.
   */
  int readIntField() throws IOException 
  {
    int lo = readShort();
    int hi = readShort();
    return lo | (hi << 16);
  }

  /**
   * Each half is masked before the OR, so a negative low int cannot fill the high 32 bits with
   * ones.
   */
  long readLongField() throws IOException 
  {
    long lo = readIntField() & 0xFFFFFFFFL;
    long hi = readIntField() & 0xFFFFFFFFL;
    return lo | (hi << 32);
  }

  /**
   * Reads length bytes from the current position and decodes them with the archive encoding.
   */
  String readString(int length) throws IOException 
  {
    byte[] bytes = new byte[length];
     reader.read(bytes, 0, bytes.length);

    if (encoding.equals("")) 
    {
      return ArrayUtil.decodeDefault(bytes);
    } 
    else 
    {
      return ArrayUtil.decode(bytes, encoding);
    }
  }

  /**
   * startLoc is the offset of the end-of-central-directory record. Because loc starts at startLoc
   * - 19 and is decremented before the first seek, the search begins at startLoc - 20, where the
   * 20-byte Zip64 locator sits, and moves back one byte at a time until it finds the locator
   * signature.
   */
  void readZip64EndRecord(long startLoc) throws IOException 
  {
      // Look backwards from startLoc - 20 for the Zip64 end of central directory locator.
      long loc = startLoc - 20+1;
      do 
      {
        --loc;
        // (1 << 16) + 21 = 65557, the 22-byte end record plus the largest possible 65535-byte
        // comment; searching further from the end cannot find a valid record.
        if (loc < 0 || (reader.length() - loc) > (1 << 16) + 21) 
        {
          throw new CodedException(101, "The central directory was not found.");
        }
        reader.seek(loc);
      } while (readIntField() != 0x07064b50);

      if (readIntField() != 0) 
      {
        throw new CodedException(101, "Archives spanning multiple disks are not supported.");
      }
        
      // Locator layout: disk holding the Zip64 end record, then its 8-byte offset, then the total
      // disk count.
      long zip64EndOffset = readLongField();
      if (!lenient && readIntField() != 1) 
      {
        throw new CodedException(101, "Archives spanning multiple disks are not supported.");
      }

      reader.seek(zip64EndOffset);
      if (readIntField() != 0x06064b50) 
      {
        throw new CodedException(101, "The Zip64 central directory was not found.");
      }        

      // Skips the 8-byte record size and the version-made-by field; the next short is the version
      // needed to extract.
      readLongField();
      readShort();

      int version = readShort();
      if (!lenient && version > 45) 
      {
        throw new CodedException(101, "The archive was created using an unsupported version of Zip.");
      }

      // One 8-byte read covers both 4-byte disk numbers (this disk and the disk where the
      // directory starts), so both must be zero.
      if (readLongField() != 0) 
      {
        throw new CodedException(101, "Archives spanning multiple disks are not supported.");
      }

      // Skips the entry count for this disk; the total that follows is the one used.
      readLongField();

      long totalEntries = readLongField();
      // Every central directory record takes at least 46 bytes of the archive.
      if (totalEntries < 0 || totalEntries > reader.length() / 46)
      {
        throw new CodedException(101, "Invalid number of entries in the Zip64 central directory.");
      }
      entryCount = (int) totalEntries;
      // Skips the central directory size; its offset comes next.
      readLongField();
      centralDirOffset = readLongField();
  }    

  /**
   * Tag 1 is the Zip64 extended information block; it is taken from extraData and removed from it.
   */
  private byte[] extractZip64Extra() throws IOException
  {
    return extractExtraField(extraData, 1, true);
  }

  /**
   * Walks records of a 2-byte tag and a 2-byte length until the tag matches or the end is reached
   * exactly; a partial header throws. Returns an empty array when src is empty or the tag is
   * absent. With setToNull, extraData becomes src without the matched record; e.g. 28 bytes made
   * of [tag 0x000A, 4 bytes][tag 1, 16 bytes] match at ptr 12 and leave the 8-byte first record.
   */
  private byte[] extractExtraField(byte[] src, int tag, boolean setToNull) throws IOException
  {
    // Verify and extract extra fields.
    if (src.length == 0) return new byte[0];
    if (src.length < 4) throw new CodedException(101, "Invalid format for extra data.");

    byte[] extra = null;
    for (int ptr = 0;; )
    {
      if (ptr == src.length) break;                
      if (src.length < ptr + 4) throw new CodedException(101, "Invalid format for extra data.");

      int hdr = readUShort(src, ptr);
      ptr += 2;
      int len = readUShort(src, ptr);
      ptr += 2;

      if (hdr == tag) 
      {
        extra = new byte[len];
        if (ptr + len > src.length) throw new CodedException(101, "Unexpected end to extra data.");
        System.arraycopy(src, ptr, extra, 0, extra.length);
        if (setToNull)
        {
          extraData = new byte[src.length - (extra.length + 4)];
          // ptr - 4 is where the matched record's header starts; the second copy takes whatever
          // follows its payload.
          System.arraycopy(src, 0, extraData, 0, ptr - 4);
          System.arraycopy(src, ptr + extra.length, extraData, ptr - 4, extraData.length - (ptr - 4));
        }
        break;
      }
      ptr += len;
    }

    if (extra == null) return new byte[0];
    return extra;
  }

  /**
   * Removes the Zip64 block from the entry's extra, marks the entry Zip64 when a block was there,
   * and replaces each field holding the marker with the next 8 bytes in the fixed order size,
   * compressed size, local offset. Only marked fields have values, so ptrEx moves only for them: a
   * marked size and offset read bytes 0-7 and 8-15. A marked field with no block makes readLong
   * throw.
   */
  private void applyZip64Extra(ZipEntry next) throws IOException
  {
    // extraData has to be set before extractZip64Extra, which reads from it and overwrites it.
    extraData = next.getExtra();        
    byte[] extra = extractZip64Extra();
    next.setExtraField(extraData);

    if (extra.length > 0) next.setZip64(true);

    int ptrEx = 0;
    if (next.getSize() == zip64Magic) 
    {
      next.setSize(readLong(extra, ptrEx));
      ptrEx += 8;
    }

    if (next.getCompressedSize() == zip64Magic) 
    {
      next.setCompressedSize(readLong(extra, ptrEx));
      ptrEx += 8;
    }

    if (next.getLocalHeaderOffset() == zip64Magic) 
    {
      next.setLocalHeaderOffset(readLong(extra, ptrEx));
      ptrEx += 8;
    }
  }

  /**
   * A local header's Zip64 block must hold exactly the size and then the compressed size (16
   * bytes); the "dummy" entry only carries the two values back. It also replaces extraData.
   */
  private ZipEntry parseLocalZip64Header(byte[] src) throws IOException
  {
    ZipEntry header = new ZipEntry("dummy");
    extraData = src;
    byte[] extra = extractZip64Extra();
    int ptr = 0;
    header.setSize(readLong(extra, ptr));
    ptr += 8;
    header.setCompressedSize(readLong(extra, ptr));
    ptr += 8;

    if (ptr != extra.length) throw new CodedException(101, "Invalid Zip64 Local Extra Data Header. [" + ptr + "]");
    return header;      
  }

  /**
   * Moves backwards one byte at a time from centralloc and returns the closest offset where the
   * central header signature reads, or -1.
   */
  long findCentralHeader(long centralloc) throws IOException
  {    
    reader.position();  
    for (long loc = centralloc; loc >= 0; --loc)
    {      
      reader.seek(loc);
      
      int tag = readIntField();      
      if (tag == 0x2014b50) 
      {   
         return loc;
      }        
    }   

    return -1;     
  }

  /**
   * Counts local header signatures from offset 0, returning the offset of the entryNumber-th one
   * (zero-based) or -1. The bound is the reader's current position, which in readCentralDirectory
   * lies inside the central record being parsed. After a match that is not wanted, the loop jumps
   * past the 4 signature bytes.
   */
  long findLocalHeader(int entryNumber) throws IOException
  {    
    long length = reader.position();
    int count = -1;
    for (long loc = 0; loc < length - 4; ++loc)
    {      
      reader.seek(loc);
      
      int tag = readIntField();
      if (tag == 0x4034b50) 
      {
        ++count;
        if (count == entryNumber) return loc;
        else loc+=4;
      }        
    }   

    return -1;     
  }

  void readCentralDirectory() throws IOException 
  {
    int tag;

    // The end record is at least 22 bytes, so the scan starts there and moves back a byte per step
    // until it reads the end signature 0x06054b50 (101010256).
    long loc = reader.length() - 22;      
    while (true) 
    {
      if (loc < 0 || (reader.length() - loc) > (1 << 16) + 21) 
      {
        throw new CodedException(101, "The central directory was not found.");                        
      } 
      reader.seek(loc--);
      tag = readIntField();
      if (tag == 101010256) 
      {
        break;
      }        
    }
    
    // The tag read left the reader 4 bytes past the signature, so subtracting 4 gives the record
    // start.
    long startLoc = reader.position() - 4;

    if (readShort() != 0) throw new CodedException(101, "Archives spanning multiple disks are not supported.");

    // End record fields: +10 total entries, +16 central directory offset, +20 comment length.
    reader.seek(startLoc + 10);
    entryCount = readShort();
    reader.seek(startLoc + 16);

    centralDirOffset = readIntField() & 0xFFFFFFFFL;
    // Either marker means the real values are in the Zip64 end record, which overwrites entryCount
    // and centralDirOffset.
    if (centralDirOffset == 0xFFFFFFFFL || entryCount == 0xFFFF) 
    {
      zip64 = true;
      readZip64EndRecord(startLoc);
    }

    reader.seek(startLoc + 20);
    int commentLength = readShort();
    if (commentLength > 0) comment = readString(commentLength);

    reader.seek(centralDirOffset);
    entries = new ZipEntry[entryCount];
    // The offset is searched for again only once; a second bad signature is fatal.
    boolean doneWrongSearch = false;
    for (int ii = 0; ii < entryCount; ii++) 
    {
      long entryStart = reader.position();
      tag = readIntField();

      if (tag != 0x2014b50) 
      {
        if (!doneWrongSearch)
        {
          doneWrongSearch = true;
          // loc now points one byte before the end record, so the search runs backwards from the
          // end of the directory. The same index is parsed again from the new offset.
          long result = findCentralHeader(loc);
          if (result >= 0)
          {
            centralDirOffset = result;
            reader.seek(centralDirOffset);
            --ii;
            continue;
          }
          else throw new CodedException(101, "Wrong central directory signature.");
        }
        else throw new CodedException(101, "Wrong central directory signature.");
      }
      
      // Central record fields: +6 version needed, +8 flags, +10 method, +12 DOS time, +16 CRC, +20
      // compressed size, +24 size, +28 name, extra and comment lengths, +38 external attributes,
      // +42 local header offset, and the name at +46.
      reader.seek(entryStart + 6);
      int version = readShort();
      reader.seek(entryStart + 8);
      int flags = readShort();
      boolean encrypted = (flags & 1) == 1;

      int method = readShort();
      int dostime = readIntField();

      int crc32 = readIntField();
      long compressedSize = readIntField() & 0xFFFFFFFFL;
      long size = readIntField() & 0xFFFFFFFFL;

      int filelength = readShort();
      int extralength = readShort();
      int filecommentLength = readShort();

      // disk number start and internal file attributes
      readShort();
      readShort();
      int externalFileAttributes = readIntField();
      reader.seek(entryStart + 42);
      long localoffset = readIntField() & 0xFFFFFFFFL;

      // Any marker turns on Zip64 for the whole archive, so this entry and every later one have
      // their extras searched for Zip64 values.
      if (localoffset == 0xFFFFFFFFL || compressedSize == 0xFFFFFFFFL || size == 0xFFFFFFFFL) zip64 = true;

      // A zero local offset is taken as real only for the first entry with no rescan. Otherwise
      // the entry's header is found by counting local signatures, and the position is restored so
      // the name is read at +46.
      if (localoffset == 0 && (doneWrongSearch || ii > 0))
      {
        long pos = reader.position();
        long result = findLocalHeader(ii);
        if (result >= 0) localoffset = result;
        reader.seek(pos);
      }
         
      String name = readString(filelength);
      ZipEntry next = new ZipEntry(name);
      // Method 99 marks an AES entry and leaves the entry's method unset.
      if (method != 99) next.setMethod(method);
      else next.setAes(true);

      next.setCrc(crc32 & 0xFFFFFFFFL);
      next.setSize(size);
      next.setCompressedSize(compressedSize);
      next.setDosTime(dostime);
      next.setEncrypted(encrypted);
      next.setGeneralFlags(flags);
      next.setVersion(version);
      next.setExternalAttributes(externalFileAttributes);
      next.setIndex(ii);
      next.setLocalHeaderOffset(localoffset);

      byte[] extra;
      // The Zip64 values are applied first; the timestamp and AES lookups below search the
      // original extra array, which still holds every block.
      if (extralength > 0)
      {
        extra = new byte[extralength];
        reader.read(extra, 0, extralength);
        next.setExtraField(extra);

        if (zip64) applyZip64Extra(next);
        boolean extendedTime = ((flags & (1 << 6)) != 0);

        // Tag 23 is looked up only when general flag bit 6 is set.
        if (extendedTime)
        {
          byte[] timestamp = extractExtraField(extra, 23, false);
          if (timestamp != null && timestamp.length > 0) next.setTimestampExtra(timestamp);
        }

        if (next.isAes())
        {
          // For AES entries the 0x9901 block is kept on the entry, and the shared cache is created
          // on first use.
          extra = extractExtraField(extra, 0x9901, false);          
          next.setAesExtra(extra);
          if (aesCache == null) aesCache = new DecryptionCache();
        }
      }

      // The file comment follows the extra field in the record, so it is read last.
      if (filecommentLength > 0) next.setComment(readString(filecommentLength));
      entries[ii] = next;
    }
  }

  /**
   * No bounds check: a bad index throws ArrayIndexOutOfBoundsException, and after close entries is
   * null.
   */
  public ZipEntry getEntry(int index) 
  {
    return entries[index];
  }

  /**
   * ignore travels in a one-element array so the listener can change it; the exception is thrown
   * unless the final value is true. Passing false makes the problem fatal unless the listener
   * overrides it.
   */
  protected void reportError(boolean ignore, CodedException e, int index) throws IOException
  {
    boolean[] ignorePtr = new boolean[] {ignore};

    listener.onProblem(e.getMessage(), 0, index, fileName, ignorePtr);
    ignore = ignorePtr[0];

    if (!ignore) throw e;
  }

  /**
   * Compares the local header at the entry's offset with the central record and returns where the
   * entry's data starts: offset + 30 + name length + extra length. Local fields: +6 flags, +8
   * method, +10 DOS time, +14 CRC, +18 compressed size, +22 size, +26 name and extra lengths.
   */
  private long verifyLocalHeader(ZipEntry entry, int index) throws IOException
  {      
    long expectedOffset = entry.getLocalHeaderOffset();
    reader.seek(expectedOffset);
    final int tag = readIntField();
    if (tag != 0x4034b50) reportError(false, new CodedException(101, "Wrong local header signature"), index);

    reader.seek(expectedOffset + 6);
    final int bitf = readShort();
    final boolean localEncrypted = (bitf & 1) == 1;      
    if (entry.isEncrypted() != localEncrypted) reportError(false, new CodedException(101, "Encryption bit mismatch"), index);
        
    int lmethod = readShort();
    if (entry.getMethod() != lmethod) reportError(false, new CodedException(101, "Compression method mismatch"), index);

    long ldostime = readIntField();
    // A zero local time is accepted, and a mismatch defaults to ignorable, unlike the other
    // checks.
    if (ldostime != 0 && entry.getDosTime() != ldostime) reportError(true, new CodedException(101, "Dos time mismatch"), index);

    reader.seek(expectedOffset + 26);
    int filelen = readShort();
    int extralen = readShort();
    long dataoff = expectedOffset + 30 + filelen + extralen;
    long localsize = 0;
    long localCompressed = 0;

    // Bit 3 means the CRC and sizes are in a data descriptor after the data, so the local fields
    // are not compared.
    if ((bitf & 8) == 8) return dataoff;

    reader.seek(expectedOffset + 14);

    if (entry.getCrc() != (readIntField() & 0xFFFFFFFFL)) reportError(false, new CodedException(101, "CRC mismatch"), index);

    // The value at +18 is the compressed size and the one at +22 the uncompressed size, which is
    // how csize and size below are assigned.
    long loffsize = readIntField();
    long loffzsize = readIntField();

    long csize = loffsize & 0xFFFFFFFFL;
    long size = loffzsize & 0xFFFFFFFFL;

    if (csize != 0xFFFFFFFFL) localCompressed = csize & 0xFFFFFFFFL;
    if (size != 0xFFFFFFFFL) localsize = size & 0xFFFFFFFFL;

    // If either local field holds the marker, both values come from the local Zip64 block, which
    // must then carry both.
    if (csize == 0xFFFFFFFFL || size == 0xFFFFFFFFL) 
    {
      reader.seek(expectedOffset + 30 + filelen);

      byte[] extra = new byte[extralen];
      for (int q = 0; q < extralen; ++q)
      {
        extra[q] = reader.readByte();
      }
      ZipEntry temp = parseLocalZip64Header(extra);
      localCompressed = temp.getCompressedSize();
      localsize = temp.getSize();
    }

    if (localsize != entry.getSize()) reportError(false, new CodedException(101, "Decompressed size mismatch in local header"), index);
    if (localCompressed != entry.getCompressedSize()) reportError(false, new CodedException(101, "Ccompressed size mismatch in local header"), index);
 
    return dataoff;
  }

  /**
   * Writes the low numBytes bytes, lowest first: 0x1234 over 2 bytes gives 34 12, and -1 over 4
   * bytes gives the all-ones marker.
   */
  private void writeLittleEndian(FileOutputStream stream, long value, int numBytes) throws IOException
  {      
    for (int q = 0; q < numBytes; ++q, value >>= 8)
    {        
      int b = (int)value;
      stream.write((byte)b);
    }      
  }

  /**
   * Copies in chunks of at most 2000 bytes from the reader's current position. When options is
   * given, each chunk first checks for cancellation and returns early if cancelled.
   */
  private void copyData(RandomAccessReader reader, FileOutputStream stream, long size, ZipParameters options) throws IOException, CodedException
  {
    long remaining = size;
    int copyBufferSize = 2000;

    if (copyBuffer == null) copyBuffer = new byte[copyBufferSize];

    // A negative size copies until the reader returns a short block.
    while (remaining != 0)
    {
      if (options != null)
      {
        if (options.isCancelled()) return;
        options.setProgress(0);
      }

      int read;      
      int toRead = copyBufferSize;
      if (remaining <= copyBufferSize && remaining > -1)
      {
        toRead = (int)remaining;
      }

      read = reader.read(copyBuffer, 0, toRead);
      stream.write(copyBuffer, 0, read);
      // A short read ends the copy even when bytes remain, so a positive size can copy less than
      // requested.
      if (read == toRead)
      {
        remaining -= toRead;
      }
      else
      {
        remaining = 0;
      }
    }
  }

  /**
   * Rewrites the archive without the flagged entries (one flag per entry, in central order). The
   * first pass starts at offset 0 and treats each entry's span as the distance to the next entry's
   * local header, or to the central directory for the last one. So the layout relies on local
   * records lying back to back in central order. options must not be null, as it is read for
   * cancellation.
   */
  public void removeEntries(boolean[] entriesToRemove, ZipParameters options) throws IOException, CodedException
  {
    if (!reader.isFile()) throw new IOException("Delete is not currently supported for in-memory archives.");

    File temp = File.createTempFile("ipwz", "tmp");
    FileOutputStream stream = new FileOutputStream(temp);

    reader.seek(0);

    long[] offsets = new long[this.entries.length];
    long newOffset = 0;

    int newN = 0;
    for (int q = 0; q < entries.length; ++q)
    {
      long size;

      if (q == entries.length - 1) size = centralDirOffset - entries[q].getLocalHeaderOffset();
      else size = entries[q + 1].getLocalHeaderOffset() - entries[q].getLocalHeaderOffset();

      if (!entriesToRemove[q])
      {
        ++newN;
                
        copyData(reader, stream, size, options);
        // On cancel the partial temp file is deleted and the original archive is left unchanged.
        if (options.isCancelled())
        {
          stream.close();
          temp.delete();
          return;
        }

        offsets[q] = newOffset;
        newOffset += size;
      }
      else
      {
        long skip = size;

        // Long spans are skipped in pieces of 10^9 because skip takes an int.
        int MAX_SKIP = 1000000000;

        while (skip > MAX_SKIP)
        {
          reader.skip(MAX_SKIP);
          skip -= MAX_SKIP;
        }
        reader.skip((int)skip);          
      }
    }

    // After the first pass the reader sits at the old central directory. Each record's name, extra
    // and comment lengths are read from +28, +30 and +32, then the reader goes back to the record
    // start.
    int newCentralSize = 0;
    for (int q = 0; q < entries.length; ++q)
    {
      long centralOffset = reader.position();

      reader.seek(centralOffset + 28);
      int filelen = readShort();
      reader.seek(centralOffset + 32);
      int commentLength = readShort();

      reader.seek(centralOffset + 30);
      int extralen = readShort();

      reader.seek(centralOffset);

      if (entriesToRemove[q])
      {
        reader.skip(46);
        reader.skip(filelen + commentLength + extralen);
      }
      else
      {
        int extraSize = 0;

        // Counts 8 bytes for each value too big for 32 bits, plus 4 for the block header; e.g.
        // only an offset above the limit gives 12.
        if (entries[q].getCompressedSize() > zip64Magic - 1) extraSize += 8;
        if (entries[q].getSize() > zip64Magic - 1) extraSize += 8;
        if (offsets[q] > zip64Magic - 1) extraSize += 8;
        if (extraSize > 0) extraSize += 4;

        // Copies bytes 0-29, up to and including the name length, then writes a new extra length
        // in place of the old one. The next 10 bytes copied are the comment length, disk number,
        // internal attributes and external attributes, ending at the offset field.
        copyData(reader, stream, 30, null);
        writeLittleEndian(stream, entries[q].getExtra().length + extraSize, 2);
        reader.skip(2);
        copyData(reader, stream, 10, null);

        if (offsets[q] > zip64Magic - 1)
        {
          writeLittleEndian(stream, -1, 4);
        }
        else
        {
          writeLittleEndian(stream, offsets[q], 4);
        }         

        reader.skip(4);
        copyData(reader, stream, filelen, null);

        if (extraSize > 0)
        {                    
          // Values go in the order size, compressed size, offset, the same order applyZip64Extra
          // reads them back.
          writeLittleEndian(stream, 1, 2);
          writeLittleEndian(stream, extraSize - 4, 2);

          if (entries[q].getSize() > zip64Magic - 1)
          {
            writeLittleEndian(stream, entries[q].getSize(), 8);
          }

          if (entries[q].getCompressedSize() > zip64Magic - 1)
          {
            writeLittleEndian(stream, entries[q].getCompressedSize(), 8);
          }          

          if (offsets[q] > zip64Magic - 1)
          {
            writeLittleEndian(stream, offsets[q], 8);
          }
        }   
               
        // The entry's stored extra no longer holds the old Zip64 block when it was parsed with
        // Zip64 on, so the block is not written twice.
        stream.write(entries[q].getExtra());
        reader.skip(extralen);
        
        copyData(reader, stream, commentLength, null);
        newCentralSize += 46 + filelen + commentLength + entries[q].getExtra().length + extraSize;
      }
    }

    // Zip64 end record: copies the signature, record size, both versions and both disk numbers (24
    // bytes), writes both entry counts, the central size and offset, and skips the old 32 bytes.
    // In the locator it copies signature and disk, points to the new Zip64 end record placed right
    // after the new directory, then copies the disk total.
    if (zip64)
    {
      copyData(reader, stream, (4 + 8 + 2 + 2 + 4 + 4), null);
      writeLittleEndian(stream, newN, 8);
      writeLittleEndian(stream, newN, 8);
      writeLittleEndian(stream, newCentralSize, 8);
      writeLittleEndian(stream, newOffset, 8);
      reader.skip(8 + 8 + 8 + 8);
      copyData(reader, stream, (4 + 4), null);
      writeLittleEndian(stream, newOffset + newCentralSize, 8);
      reader.skip(8);
      copyData(reader, stream, 4, null);          
    }

    // The end record's signature and two disk numbers are copied. Entry counts above 65534 become
    // the 0xFFFF marker.
    copyData(reader, stream, 8, null);
    int num = newN;
    if (num > 65534) num = 0xFFFF;
    for (int q = 0; q < 2; ++q)
    {
      writeLittleEndian(stream, num, 2);
    }

    writeLittleEndian(stream, newCentralSize, 4);

    if (zip64)
    {
      writeLittleEndian(stream, -1, 4);
    }
    else
    {
      writeLittleEndian(stream, newOffset, 4);
    }

    // Skips the old counts, size and offset (2 + 2 + 4 + 4 bytes); the negative size then copies
    // the comment length and comment to the end.
    reader.skip(12);

    copyData(reader, stream, -1, null);

    stream.close();
    reader.close();
    // In copy mode the temp file's bytes overwrite the original; otherwise the original is deleted
    // and the temp file renamed. The archive is then reopened and parsed, so entries and offsets
    // match the new file.
    boolean copyFile = options.shouldCopy();
    File file = new File(fileName);
    if (copyFile || file.delete())
    {
      moveFile(temp, file, copyFile);
    }
    else
    {
      throw new IOException("Unable to overwrite file " + fileName + ".");
    }
    reader = new RandomAccessReader(file, "r");
    readCentralDirectory();
  }

  /**
   * Follows the same layout and trailer rewrite as removeEntries, but flagged entries are
   * rewritten rather than dropped, so newN counts every entry. newEntries runs parallel to
   * entries, and each element is read both as EntryInfo and as EntryParameters. A same-name entry
   * keeps its compressed data under a new local header; a renamed one is built afresh by
   * options.createEntry.
   */
  public void updateEntries(boolean[] oldEntries, Vector newEntries, ZipParameters options) throws IOException, CodedException
  {
    if (!reader.isFile()) throw new IOException("Delete is not currently supported for in-memory archives.");

    File temp = File.createTempFile("ipwz", "tmp");
    FileOutputStream stream = new FileOutputStream(temp);

    reader.seek(0);

    long[] offsets = new long[this.entries.length];
    long newOffset = 0;

    int newN = 0;
    for (int q = 0; q < this.entries.length; ++q)
    {
      long size;

      if (q == this.entries.length - 1) size = centralDirOffset - this.entries[q].getLocalHeaderOffset();
      else size = this.entries[q + 1].getLocalHeaderOffset() - this.entries[q].getLocalHeaderOffset();

      if (!oldEntries[q])
      {
        ++newN;
        copyData(reader, stream, size, options);
        if (options.isCancelled())
        {
          stream.close();
          temp.delete();
          return;
        }

        offsets[q] = newOffset;
        newOffset += size;
      }
      else
      {
        ++newN;
        long skip = size;

        int MAX_SKIP = 1000000000;

        while (skip > MAX_SKIP)
        {
          reader.skip(MAX_SKIP);
          skip -= MAX_SKIP;
        }
        reader.skip((int)skip);

        EntryWriter entryWriter = new EntryWriter(stream, options.getLevel(), encoding);
        entryWriter.setDataDescriptor(false);

        // Zip64 is forced when the options threshold is above 4,200,000,000 or there are at least
        // 65534 entries.
        if (options.zip64Threshold > 4200000000L) entryWriter.setZip64(true);
        if (options.entryInfos.size() >= 65534) entryWriter.setZip64(true);

        boolean different = false;
        if (!((EntryInfo)newEntries.get(q)).getName().equals(this.entries[q].getName())) different = true;

        ZipEntry entry = null;
        if (!different)
        {
          EntryParameters param = (EntryParameters)newEntries.get(q);          
          entry = (ZipEntry)this.entries[q].clone();
          applyParameters(param, entry);

          long entryOffset = this.entries[q].getLocalHeaderOffset();
          long localSize = this.entries[q].getCompressedSize();
          // The span minus the compressed data is taken as the old header size, so the seek lands
          // on the first byte of the stored data.
          long localHeaderSize = size - localSize;

          entryWriter.writeLocalHeader(entry);

          long skipSize = entryOffset + localHeaderSize;
          reader.seek(skipSize);

          copyData(reader, stream, localSize, options);
          entryWriter.closeEntry();
        } 
        else 
        {
          entry = options.createEntry(((EntryInfo)newEntries.get(q)).getPath(), ((EntryInfo)newEntries.get(q)).getName(), ((EntryInfo)newEntries.get(q)).getFlags(), ((EntryInfo)newEntries.get(q)).isDirectory(), ((EntryInfo)newEntries.get(q)).getModified(), ((EntryInfo)newEntries.get(q)).getAttributes(), entryWriter, ((EntryInfo)newEntries.get(q)).getPassword(), ((EntryInfo)newEntries.get(q)).getSalt(), ((EntryInfo)newEntries.get(q)).isStrong(), ((EntryInfo)newEntries.get(q)).getStrength(), ((EntryInfo)newEntries.get(q)).getChecksum(), ((EntryInfo)newEntries.get(q)).getExtra());
          ((EntryInfo)options.entryInfos.get(q)).setCrc(entry.getCrc());
        }

        // In a dry run the entry, its offset and the running total are left unchanged.
        if (!options.dryRun) 
        {
          this.entries[q] = entry;

          offsets[q] = newOffset;
          newOffset = newOffset + entry.getCompressedSize() + (30 + encodeName(this.entries[q].getName()).length + this.entries[q].getExtra().length + (this.entries[q].isZip64() ? 20 : 0)) + entry.getLocalHeaderOffset() + entry.getDataLength();
        }
      }
    }

    int newCentralSize = 0;
    // Central records are built from the ZipEntry fields, not copied. The reader still walks the
    // old records, and the trailer step needs its final position.
    for (int q = 0; q < this.entries.length; ++q)
    {
      ZipEntry entry = this.entries[q];

      int extraSize = 0;

      int method = entry.getMethod();

      writeInt(0x2014b50, stream);
      writeShort(entry.getVersion(), stream);
      // The entry version fills both the version-made-by and version-needed slots.
      writeShort(entry.getVersion(), stream);
      writeShort(getInternalFlags(entry), stream);
      writeShort((short)method, stream);
      writeInt(entry.getDosTime(), stream);
      writeInt((int)entry.getCrc(), stream);

      long compressedSize = entry.getCompressedSize();
      if (compressedSize > zip64Magic - 1)
      {
        writeInt(-1, stream);
        extraSize += 8;
      }
      else
      {
        writeInt((int)compressedSize, stream);
      }

      long size = entry.getSize();
      if (size > zip64Magic - 1)
      {
        writeInt(-1, stream);
        extraSize += 8;
      }
      else
      {
        writeInt((int)size, stream);
      }

      if (offsets[q] > zip64Magic - 1)
      {
        extraSize += 8;
      }
      if (extraSize > 0) extraSize += 4;

      byte[] name = encodeName(entry.getName());

      writeShort(name.length, stream);
      writeShort(this.entries[q].getExtra().length + extraSize, stream);            

      byte[] comment = encodeName(entry.getComment());
      writeShort(comment.length, stream);
      writeShort(0, stream);
      // Writes 0 as the disk number, and 1 in the internal-attributes slot for UTF-8 entries.
      writeShort(entry.isUtf8() ? 1 : 0, stream);

      // A name ending in '/' must carry the 0x10 external attribute bit, or the rewrite stops here
      // with the temp file left open.
      if (entry.getName().endsWith("/") && (entry.getExternalAttributes() & 0x10) == 0) throw new IOException("Mismatch in directory attribute.");
      writeInt(entry.getExternalAttributes(), stream);

      if (offsets[q] > zip64Magic - 1)
      {
        writeInt(-1, stream);
      }
      else
      {
        writeInt((int)offsets[q], stream);
      }         

      stream.write(name, 0, name.length);

      // Reads the old record's name and extra lengths and moves the reader past its fixed part,
      // name and extra.
      long origPos = reader.position();
      reader.seek(origPos + 28);
      int filelen = readShort();
      reader.seek(origPos + 32);
      readShort();

      reader.seek(origPos + 30);
      int extralen = readShort();
      reader.seek(origPos + 30 + 12);

      reader.skip(4);
      reader.skip(filelen);

      if (extraSize > 0)
      {                    
        writeLittleEndian(stream, 1, 2);
        writeLittleEndian(stream, extraSize - 4, 2);

        if (this.entries[q].getSize() > zip64Magic - 1)
        {
          writeLittleEndian(stream, this.entries[q].getSize(), 8);
        }

        if (this.entries[q].getCompressedSize() > zip64Magic - 1)
        {
          writeLittleEndian(stream, this.entries[q].getCompressedSize(), 8);
        }          

        if (offsets[q] > zip64Magic - 1)
        {
          writeLittleEndian(stream, offsets[q], 8);
        }
      }   
               
      stream.write(this.entries[q].getExtra());
      reader.skip(extralen);
        
      stream.write(comment);
      newCentralSize += 46 + name.length + comment.length + this.entries[q].getExtra().length + extraSize;
    }

    if (zip64)
    {
      copyData(reader, stream, (4 + 8 + 2 + 2 + 4 + 4), null);
      writeLittleEndian(stream, newN, 8);
      writeLittleEndian(stream, newN, 8);
      writeLittleEndian(stream, newCentralSize, 8);
      writeLittleEndian(stream, newOffset, 8);
      reader.skip(8 + 8 + 8 + 8);
      copyData(reader, stream, (4 + 4), null);
      writeLittleEndian(stream, newOffset + newCentralSize, 8);
      reader.skip(8);
      copyData(reader, stream, 4, null);          
    }

    copyData(reader, stream, 8, null);
    int num = newN;
    if (num > 65534) num = 0xFFFF;
    for (int q = 0; q < 2; ++q)
    {
      writeLittleEndian(stream, num, 2);
    }

    writeLittleEndian(stream, newCentralSize, 4);

    if (zip64)
    {
      writeLittleEndian(stream, -1, 4);
    }
    else
    {
      writeLittleEndian(stream, newOffset, 4);
    }

    reader.skip(12);

    copyData(reader, stream, -1, null);

    stream.close();
    reader.close();
    
    File file = new File(fileName);
    boolean copyFile = options.shouldCopy();
    if (copyFile || file.delete())
    {
      moveFile(temp, file, copyFile);
    }
    else
    {
      throw new IOException("Unable to overwrite file " + fileName + ".");
    }

    reader = new RandomAccessReader(file, "r");
    readCentralDirectory();
  }        

  /**
   * Order matters: the second setSize, from getSize, replaces the value set from
   * getUncompressedSize.
   */
  private void applyParameters(EntryParameters param, ZipEntry entry)
  {
    entry.setMethod(param.getMethod());
    entry.setSize(param.getUncompressedSize());
    entry.setCompressedSize(param.getCompressedSize());
    entry.setDosTime((int)param.getDosTime());
    entry.setCrc(param.getCrc());
    entry.setExternalAttributes(param.getExternalAttributes());

    entry.setAes(param.isAes());
    entry.setSize(param.getSize());
    entry.setAesExtra(param.getAesExtra());
  }

  /**
   * Copy mode streams the temp file into the destination in 4096-byte blocks, then deletes the
   * temp file; errors on close are ignored. Otherwise the file is renamed, which callers do only
   * after deleting the destination.
   */
  private void moveFile(File from, File to, boolean copy) throws IOException
  {
    if (copy)
    {
      FileInputStream in = null;
      FileOutputStream out = null;
      try
      {
        in = new FileInputStream(from);
        out = new FileOutputStream(to);

        byte[] readBuf = new byte[4096];
        int len;
        while ((len = in.read(readBuf)) != -1)
        {
          out.write(readBuf, 0, len);
        }

        from.delete();
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ex)
          {
          }
        }

        if (out != null)
        {
          try
          {
            out.close();
          }
          catch (IOException ex)
          {
          }
        }           
      }
    }
    else
    {
      from.renameTo(to);
    }
  }

  /**
   * A flag override other than -1 wins; otherwise only bit 0 (encrypted) is ever set.
   */
  private int getInternalFlags(ZipEntry entry)
  {
    if (entry.getFlagOverride() != -1) return entry.getFlagOverride();

    int bitFlags = 0;
    if (entry.isEncrypted()) bitFlags |= (1 << 0);
    return bitFlags;
  }

  /**
   * Low byte first; writeInt and writeLong build on this, low half first.
   */
  protected void writeShort(int w, FileOutputStream stream) throws IOException
  {
    stream.write((byte)(w));
    stream.write((byte)(w >> 8));
  }

  protected void writeInt(int w, FileOutputStream stream) throws IOException
  {
    writeShort(w, stream);
    writeShort(w >> 16, stream);
  }

  protected void writeLong(long w, FileOutputStream stream) throws IOException
  {
    writeInt((int)w, stream);
    writeInt((int)(w >> 32), stream);
  }    

  /**
   * Encoding failures surface as an IOException naming the encoding.
   */
  private byte[] encodeName(String name) throws IOException
  {
    try
    {
      if (encoding.equals("")) return ArrayUtil.encodeDefault(name);
      else return ArrayUtil.encode(name, encoding);
    }
    catch (CodedException ex)
    {
      throw new IOException("Invalid encoding " + encoding + ".");
    }
  }

  /**
   * verifyLocalHeader runs first, both as a check and to find where the data starts. The raw bytes
   * are then wrapped in a decryption layer: AES, then PKWARE, and otherwise traditional ZipCrypto,
   * which is keyed by the CRC and DOS time. A decompression layer follows, chosen by
   * getActualMethod: 0 stored, 8 deflate, 12 bzip2, 98 PPMd, 9 Deflate64.
   */
  public InputStream getInputStream(int index) throws IOException
  {
    if (entries == null) throw new CodedException(199, "Zip file has closed");
    ZipEntry entry = getEntry(index);
     
    long offset = verifyLocalHeader(entry, index);

    int method = entry.getActualMethod();
    InputStream base = new ReaderInputStream(reader, offset, entry.getCompressedSize());

    if (entry.isEncrypted()) 
    {
      if (password.length == 0) throw new CodedException(105, "A password is required, but was not supplied.");

      if (entry.isAes()) 
      {
        base = new AesInputStream(base, password, entry.getAesStrength(), entry.getCompressedSize(), aesCache);
      } 
      else if (entry.isPkware()) 
      {
        base = new PkwareInputStream(base, password, entry.getCompressedSize());
      }
      else 
      {
        base = new ZipCryptoInputStream(base, password, entry.getCrc(), entry.getDosTime());
      }
    }

    boolean verify = !entry.isSkipCrc();
    switch (method) 
    {
      case 0:
        // & ~0 keeps every bit, and the int cast keeps the low 32 bits of the CRC.
        return new CrcInputStream(base, (int)(entry.getCrc() & ~0), verify);

      case 8:
        if (useJavaInflater) 
        {
          // Inflater(true) takes raw deflate data with no zlib header, as Zip stores it; this path
          // does not check the CRC.
          return new InflaterInputStream(base, new Inflater(true));
        }
        return new DecompressingInputStream(base, new DeflateDecoder(), 4096, (int)(entry.getCrc() & ~0), verify);

      case 12:
        return new BlockInputStream(base, new Bzip2Decoder(), 4096, (int)(entry.getCrc() & ~0), verify);

      case 98:
        return new DecompressingInputStream(base, new PpmdDecoder(entry.getCompressedSize()), 4096, (int)(entry.getCrc() & ~0), verify);

      case 9:
        return new DecompressingInputStream(base, new Deflate64Decoder(), 4096, (int)(entry.getCrc() & ~0), verify);

      default:            
        throw new CodedException(199, "Unsupported compression method");
    }
  }

  /**
   * After this, getInputStream fails with code 199 because entries is null.
   */
  public void close() throws IOException 
  {
    if (!deferred) reader.close();
    entries = null;
  }

  /**
   * Closes the reader so the file can be changed from outside and, for file-backed archives,
   * records its timestamp for refresh and isModified.
   */
  public void beginEdit() throws IOException
  {
    reader.close();

    deferred = true;
    if (!reader.isFile()) return;

    lastModified = new File(fileName).lastModified();
  }

  /**
   * Closes the reader only if beginEdit did not already close it.
   */
  public void endEdit() throws IOException
  {
    if (deferred) deferred = false;
    else reader.close();      
    
    lastModified = 0;
  }

  /**
   * Reopens a file-backed archive and parses it again only when the timestamp has changed since
   * beginEdit. entries is cleared first, so a failed parse leaves the archive reading as closed,
   * with its new reader closed.
   */
  public void refresh() throws IOException
  {
    if (!reader.isFile()) return;  

    deferred = false;
    File file = new File(fileName);
      
    reader = new RandomAccessReader(file, "r");
    if (lastModified != new File(fileName).lastModified())
    {
      entries = null;
      try
      {
        readCentralDirectory();
      }
      catch (IOException ex)
      {
        reader.close();
        throw ex;
      }
    }
  }

  /**
   * Compares against the timestamp taken by beginEdit. After endEdit that value is zero, so most
   * existing files then count as modified.
   */
  public boolean isModified() throws IOException
  {
    if (!reader.isFile()) return false;  
    return (lastModified != new File(fileName).lastModified());
  }
}
