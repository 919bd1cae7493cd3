/*
 * Compresses one file or stream into an archive, or extracts the members of an archive, in one of
 * two modes. Mode 0 works member by member through CompressOutputStream and DecompressInputStream,
 * which carry a name, comment and modification time. Mode 1 hands the whole stream to
 * StreamCopier. For extraction, openDecoder creates the decoder lazily from archiveStream,
 * archiveFile or sourceBytes. resolveNames then reads the current member's header into fileName,
 * filePath, fileComment and decompressedSize and sets initialized. extractNext writes the member,
 * moves the decoder on and clears initialized, so the next resolveNames reads the next header.
 * state is 2 while compressing, 3 while extracting and 1 after most operations.
 */
package AlmeVio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCompressor extends ArchiveComponent implements ComponentInterface
{
   /**
    * Zero-based index of the current member; openDecoder resets it and extractNext raises it after
    * each finished member. It feeds the begin and end events and the default output names.
    */
   private int entryIndex;
   
   /**
    * True once resolveNames has read the current member's header; it makes resolveNames return
    * early and makes getSourceSize ask the decoder.
    */
   private boolean initialized;
   
   /**
    * Created on demand by openDecoder; setInputPath and closeDecoder close it and set it to null
    * so the next use reopens it.
    */
   private DecompressInputStream decoder;
   
   protected String outputDir;
   
   private int mode;
   
   /**
    * Data to compress or append; when null, the file at filePath is read instead.
    */
   private InputStream sourceStream;
   
   /**
    * In-memory archive for extraction, used only when there is no archiveStream and archiveFile is
    * empty.
    */
   private byte[] sourceBytes;
   
   private byte[] contentBytes;
   
   private boolean suggestCompressedName;
   
   private String fileComment;
   
   private String fileName;
   
   private String filePath;
   
   private long decompressedSize;
   
   public FileCompressor(Object logManager, Object component)
   {
      super(component);
      entryIndex = 0;
      initialized = false;
      decoder = null;
      outputDir = "";
      mode = 0;
      sourceStream = null;
      sourceBytes = null;
      contentBytes = EMPTY_BYTES;
      suggestCompressedName = false;
      fileComment = "";
      fileName = "";
      filePath = "";
      decompressedSize = 0L;
      // Only an ArchiveOptions argument is kept; mode 1 passes it to StreamCopier.
      if (logManager instanceof ArchiveOptions)
      {
         archiveOptions = (ArchiveOptions)logManager;
      }
   }

   @Override
   public void writeBuffer(byte[] b, int off, int len)
   {
      // Passes the buffer and length on to fireProgress with the running byte count.
      fireProgress(b, len, archiveFile, bytesProcessed);
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String tempName) throws DecodeException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");
      fileName = normalizeName(tempName);
   }

   public String getFilePath()
   {
      return filePath;
   }

   public void setFilePath(String tempPath) throws DecodeException
   {
      if (state == 2)
         raiseError(125, "Component is busy.");
      filePath = normalizePath(tempPath);
   }

   /**
    * After the header is read, returns the decoder's total size. Otherwise returns the length of
    * the file at filePath, or -1 if no such file exists.
    */
   public long getSourceSize()
   {
      if (initialized)
      {
         return decoder.getTotalSize();
      }
      File f = new File(getFilePath());
      if (f.exists())
      {
         return f.length();
      }
      else
      {
         return -1L;
      }
   }

   public int getMode()
   {
      return mode;
   }

   /**
    * Other values are ignored; for example, setMode(2) leaves the previous mode in place.
    */
   public void setMode(int tempMode)
   {
      if ((tempMode == 0) || (tempMode == 1))
      {
         mode = tempMode;
      }
   }

   /**
    * Wraps the bytes in a stream set as sourceStream, so compress reads them in place of filePath;
    * the array itself is kept for getContentBytes.
    */
   public void setContentBytes(byte[] bytes) throws DecodeException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");
      clearInput();
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      contentBytes = bytes;
      setInputStream(in);
   }

   public byte[] getContentBytes()
   {
      if (contentBytes == null)
         return EMPTY_BYTES;
      return contentBytes;
   }

   /**
    * Does nothing while a decoder exists. The source order is archiveStream, then a non-empty
    * archiveFile, then non-empty sourceBytes. With none of them the decoder stays null and hasNext
    * reports false. On an IOException any decoder already made is closed, and the error is
    * wrapped. entryIndex and initialized are reset whenever the decoder was null on entry.
    */
   private void openDecoder() throws DecodeException
   {
      if (decoder == null)
      {
         try
         {
            if (archiveStream != null)
            {
               decoder = new DecompressInputStream(archiveStream);
               decoder.setCloseSource(closeArchiveStream);
            }
            else if (archiveFile.length() > 0)
            {
               decoder = new DecompressInputStream(new FileInputStream(archiveFile));
            }
            else if (sourceBytes != null && sourceBytes.length > 0)
            {
               decoder = new DecompressInputStream(new ByteArrayInputStream(sourceBytes));
            }
         }
         catch (IOException ex)
         {
            try
            {
               if (decoder != null)
                  decoder.close();
            }
            catch (IOException e2)
            {
               // do nothing
            }
            throw new DecodeException(ex);
         }
         entryIndex = 0;
         initialized = false;
      }
   }

   /**
    * A failure to open is swallowed here; it shows up only as a false result when no decoder
    * exists.
    */
   public boolean hasNext() throws DecodeException
   {
      try
      {
         openDecoder();
      }
      catch (DecodeException e)
      {
        // drop through
      }
      if (decoder == null || decoder.isFinished())
      {
         return false;
      }
      else
      {
         return decoder.hasMoreMembers();
      }
   }

   /**
    * Handles four named properties and hands every other request to the superclass. A set returns
    * "". A set of FileDecompressedSize matches none of the branches, so it also goes to the
    * superclass.
    */
   @Override
   protected String getProperty(PropertyRequest propRequest) throws DecodeException
   {
      if (propRequest.is("writetoprogressevent"))
      {
         if (propRequest.isGet())
         {
            return "" + getWriteToProgressEvent();
         }
         setWriteToProgressEvent(propRequest.getBoolean());
      }
      else if (propRequest.is("FileComment"))
      {
         if (propRequest.isGet())
         {
            return fileComment;
         }
         fileComment = propRequest.getValue();
      }
      else if (propRequest.is("FileDecompressedSize") && propRequest.isGet())
      {
         return getSourceSize() + "";
      }
      else if (propRequest.is("SuggestCompressedName"))
      {
         if (propRequest.isGet())
         {
            return "" + suggestCompressedName;
         }
         else
         {
            suggestCompressedName = propRequest.getBoolean();
         }
      }
      else
      {
         return super.getProperty(propRequest);
      }
      return "";
   }

   /**
    * Switching to a path drops sourceBytes and any open decoder, so the next openDecoder reads the
    * new path. The decoder is set to null even if close throws.
    */
   @Override
   public void setInputPath(String inPath) throws DecodeException
   {
      super.setInputPath(inPath);
      sourceBytes = null;
      if (decoder != null)
      {
         try
         {
            decoder.close();
         }
         catch (IOException e)
         {
            throw new DecodeException(e);
         }
         finally
         {
            decoder = null;
         }
      }
   }

   /**
    * archiveFile is emptied, so openDecoder reaches these bytes whenever archiveStream is null.
    */
   public void setInputBytes(byte[] b) throws DecodeException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");
      clearInput();
      sourceBytes = b;
      archiveFile = "";
   }

   /**
    * The stored value always ends in a separator unless it is empty; for example, "out" becomes
    * "out" followed by pathSeparator, while "out/" is stored as normalized.
    */
   public void setOutputDir(String tempOutputDir) throws DecodeException
   {
      outputDir = normalizePath(tempOutputDir);
      if ((tempOutputDir.equals("")) || (endsWithSeparator(tempOutputDir)))
      {
         return;
      }
      outputDir += pathSeparator;
   }

   public String getOutputDir()
   {
      return outputDir;
   }

   /**
    * Accepts either slash style; an empty path gives false.
    */
   protected boolean endsWithSeparator(String path)
   {
      if (path.length() == 0)
      {
         return false;
      }
      char confirm = path.charAt(path.length() - 1);
      return (confirm == '/') || (confirm == '\\');
   }

   public long getUncompressedSize()
   {
      return decompressedSize;
   }

   public void setInputStream(InputStream iStream)
   {
      sourceStream = iStream;
   }

   /**
    * Archive-side stream, read by openDecoder and by mode 1 extraction before archiveFile and
    * sourceBytes.
    */
   public void setSourceStream(InputStream inputStream)
   {
      archiveStream = inputStream;
   }

   public void setOutputStream(OutputStream outputStream)
   {
      this.outputStream = outputStream;
   }

   /**
    * Mode 1 goes to StreamCopier before the busy check and skips the begin and end events.
    */
   public void compress() throws DecodeException
   {
      if (mode == 1)
      {
         compressUnixCompress();
         return;
      }
      if (isBusy())
         raiseError(125, "Component is busy.");
      OutputStream outputSteam = outputStream;
      CompressOutputStream encoder = null;
      InputStream fileIn = sourceStream;
      try
      {
         if (!canProceed())
         {
            return;
         }
         // Refuses to write the archive over its own input file. With a sourceStream the
         // comparison is against "", which a canonical path does not equal, so the check has no
         // effect.
         if (!archiveFile.equals("")
         && (new File(archiveFile).getCanonicalPath().equals(fileIn == null ? new File(filePath).getCanonicalPath() : "")))
         {
            raiseError(112, "File cannot be compressed to itself.");
         }
         // A one-element array lets the begin-file listener cancel before anything is opened.
         boolean[] cancelFlag = new boolean[1];
         cancelFlag[0] = false;
         fireBeginFile(0, cancelFlag);
         if (cancelFlag[0])
         {
            return;
         }
         // totalBytes is the file length, or available() for a stream, falling back to 0 if that
         // throws.
         if (fileIn == null)
         {
            totalBytes = new File(filePath).length();
         }
         else
         {
           try
           {
              totalBytes = fileIn.available();
           }
           catch (Exception e)
           {
             totalBytes = 0L;
           }
         }
         state = 2;
         // A stream set by setOutputStream takes precedence; otherwise archiveFile is opened and
         // truncated.
         if (outputSteam == null)
         {
            outputSteam = archiveFile.equals("") ? null : new FileOutputStream(archiveFile);
         }
         encoder = new CompressOutputStream(outputSteam, encoding, progressFromEncoder ? this : null);
         if (fileIn == null)
         {
            fileIn = new FileInputStream(filePath);
         }
         if (fileName.equals(""))
         {
            fileName = deriveCompressedName();
         }
         encoder.setComment(fileComment);
         encoder.setFileName(fileName);
         // A modification time is recorded only when reading from filePath, because a plain stream
         // has none.
         if (sourceStream == null)
         {
            encoder.setModifiedTime(new File(filePath).lastModified());
         }
         encoder.setHeaderOption(headerOption);
         byte[] buffer = new byte[bufferSize];
         int bytesRead;
         // Reads until read returns 0 or less. The abort flag is checked after a chunk is read and
         // before it is written, so the chunk in hand when aborting is not written.
         while ((bytesRead = fileIn.read(buffer, 0, bufferSize)) > 0)
         {
            if (aborted)
               break;
            bytesProcessed = (bytesProcessed + bytesRead);
            if (!progressFromEncoder)
            {
               fireProgress(null, 0, archiveFile, bytesProcessed);
            }
            encoder.write(buffer, 0, bytesRead);
            doEvents(0);
         }
         fileIn.close();
         encoder.close();
         // The output is closed when this method opened it, or when closeOutputStream asks for a
         // supplied stream to be closed too.
         if ((outputStream == null) || (closeOutputStream))
         {
            outputSteam.close();
         }
         if ((aborted) && deleteOnAbort)
         {
            File f = new File(archiveFile);
            f.delete();
            aborted = false;
         }
         state = 1;
         fireEndFile(0);
         doEvents(0);
      }
      catch (Exception e)
      {
         try
         {
            if (fileIn != null)
            {
               fileIn.close();
            }
            if (encoder != null)
            {
               encoder.close();
            }
            if (outputSteam != null)
            {
               outputSteam.close();
            }
            if (decoder != null)
            {
               decoder.close();
            }
         }
         catch (Exception ignore)
         {
            // do nothing
         }
         handleError(e);
      }
      finally
      {
         state = 1;
      }
   }

   /**
    * The local outputStream shadows the field: the stream from setOutputStream is used if set,
    * otherwise archiveFile is opened. Input is sourceStream or else filePath. Open failures give
    * codes 112 and 111, and copy failures give 150. Both streams are closed in finally whichever
    * way they were obtained.
    */
   private void compressUnixCompress() throws DecodeException
   {
      InputStream fileIn = null;
      OutputStream outputStream = this.outputStream;
      if (outputStream == null)
      {
         try
         {
            outputStream = new FileOutputStream(archiveFile);
         }
         catch (IOException e2)
         {
            throw new DecodeException(112, "Unable to write to specified archive file.");
         }
      }
      fileIn = sourceStream;
      if (fileIn == null)
      {
         try
         {
            fileIn = new FileInputStream(filePath);
         }
         catch (IOException e3)
         {
            throw new DecodeException(111, "File " + filePath + " not found.");
         }
      }
      try
      {
        try
        {
          totalBytes = fileIn.available();
        }
        catch (Exception e)
        {
          totalBytes = 0L;
        }
         StreamCopier.compress(fileIn, outputStream, archiveOptions, totalBytes);
      }
      catch (IOException e)
      {
         throw new DecodeException(150, e.getMessage());
      }
      finally
      {
         try
         {
            if (outputStream != null)
               outputStream.close();
            if (fileIn != null)
               fileIn.close();
         }
         catch (IOException e2)
         {
            // do nothing
         }
      }
   }

   /**
    * Mode 1 expands the whole input once. Mode 0 loops, resolving and extracting each member until
    * hasNext is false. Error 102 after at least one member is downgraded to a trailing-data
    * warning and ends the loop; on the first member it is rethrown.
    */
   public void extractAll() throws DecodeException
   {
      beginOperation();
      if (mode == 1)
      {
         decompressUnixCompress();
         return;
      }
      openDecoder();
      beginOperation();
      try
      {
         while (hasNext())
         {
            resolveNames();
            extractNext();
         }
      }
      catch (DecodeException ex)
      {
         if (entryIndex > 0 && ex.getCode() == 102)
         {
            fireWarning("Trailing garbage data detected.", 154, entryIndex, "");
         }
         else
         {
            throw ex;
         }
      }
      try
      {
         if (decoder != null)
            decoder.close();
      }
      catch (IOException e2)
      {
         // do nothing
      }
   }

   public void extractNext() throws DecodeException
   {
      aborted = false;
      if (isBusy())
         raiseError(125, "Component is busy.");
      // Needs some archive source: a stream, a file name or non-empty bytes.
      if ((archiveStream == null) && (archiveFile.equals("")) && (sourceBytes == null || sourceBytes.length <= 0))
      {
         raiseError(119, "A valid archive stream or filename must be specified.");
      }
      if (mode == 1)
      {
         decompressUnixCompress();
         return;
      }
      try
      {
         bytesProcessed = 0L;
         // For in-memory or stream sources archiveFile is empty, and the length of an empty-path
         // File is 0.
         totalBytes = new File(archiveFile).length();
         openDecoder();
         resolveNames();
         state = 3;
         boolean[] cancelFlag = new boolean[1];
         cancelFlag[0] = false;
         fireBeginFile(entryIndex, cancelFlag);
         // A cancelled member is still read through so the decoder ends up past it.
         if (cancelFlag[0])
         {
            drainStream(decoder, 0);
         }
         else
         {
            if (!outputDir.equals(""))
            {
               File ff = new File(outputDir);
               ff.mkdirs();
            }

            // For example, outputDir "out/" and filePath "a.txt" give "out/a.txt"; with no output
            // directory the member lands at filePath as given.
            String fPath = outputDir.length() > 0 ? outputDir + filePath : filePath;
            // When writeEntry returns false, the member's data is drained so the decoder stays
            // aligned for the next member.
            if (!writeEntry(fPath, fileName, decoder, decoder.getMemberSize(), 0, false))
            {
               drainStream(decoder, 0);
            }
         }
         // After an abort the decoder is not moved on and no end event fires.
         if (!aborted)
         {
            decoder.finishMember();
            decoder.nextMember();
            fireEndFile(entryIndex++);
            doEvents(0);
         }
         state = 1;
         // Cleared so the next resolveNames reads the following member's header.
         initialized = false;
      }
      catch (Exception e)
      {
         try
         {
            if (decoder != null)
            {
               decoder.close();
            }
         }
         catch (Exception ignore)
         {
            // do nothing
         }
         handleError(e);
      }
      finally
      {
         state = 0;
      }
   }

   /**
    * Reads and discards until the stream ends or aborted is set, copying the decoder's byte count
    * into bytesProcessed each round; the argument must be a DecompressInputStream because of the
    * cast.
    */
   private void drainStream(InputStream toDrain, int compFlag) throws IOException, DecodeException
   {
      byte[] buffer = new byte[bufferSize];
      int read;
      while ((read = toDrain.read(buffer, 0, buffer.length)) > 0)
      {
         if (aborted)
            break;
         bytesProcessed = ((DecompressInputStream)toDrain).getBytesRead();
         doEvents(0);
      }
   }

   /**
    * Fills in the names for the current member once and then returns early until initialized is
    * cleared. In mode 0 it reads the header. If the decoder has no further member, initialized is
    * still set and the earlier names stay.
    */
   public void resolveNames() throws DecodeException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");
      if ((archiveStream == null) && (archiveFile.equals("")) && (sourceBytes == null || sourceBytes.length <= 0))
      {
         raiseError(119, "A valid archive filename must be specified.");
      }
      try
      {
         if (initialized)
         {
            return;
         }
         if (mode != 1)
         {
            openDecoder();
            if (hasNext())
            {
               decoder.setEncoding(encoding);
               // An empty filter makes the decoder accept every member.
               if (ByteUtil.isEmpty(filter))
               {
                  decoder.acceptAll();
               }
               fileComment = decoder.getComment();
               fileName = decoder.getFileName();
               if (ByteUtil.isEmpty(fileName))
               {
                  // A header without a name gets a derived one only when suggestCompressedName is
                  // set.
                  if (suggestCompressedName)
                  {
                     fileName = deriveCompressedName();
                  }
               }
               filePath = deriveUncompressedName();
               decompressedSize = decoder.getMemberSize();
            }
            initialized = true;
         }
         else
         {
            // Mode 1 carries no header, so names come from the archive name. "data.Z" gives
            // "data", "data.bin" gives "data.bin.uncompressed" and in-memory bytes give
            // "temp.uncompressed". With no source at all it returns with initialized still false.
            String result = "";
            if (archiveFile.equals(""))
            {
               if (sourceBytes == null || sourceBytes.length <= 0)
               {
                  return;
               }
               result = "temp.uncompressed";
            }
            else
            {
               String sourceName = baseName(archiveFile);
               if (sourceName.endsWith(".Z"))
               {
                  result = sourceName.substring(0, sourceName.lastIndexOf(".Z"));
               }
               else
               {
                  result = sourceName + ".uncompressed";
               }
            }
            fileName = result;
            filePath = result;
            initialized = true;
         }
      }
      catch (IOException e)
      {
         try
         {
            if (decoder != null)
            {
               decoder.close();
            }
         }
         catch (IOException e2)
         {
            //do nothing
         }
         decoder = null;
         throw new DecodeException(e);
      }
   }

   public void reset() throws DecodeException
   {
      setInputPath("");
      setOverwrite(false);
      setWriteToProgressEvent(false);
      setOutputDir("");
      setFilter("");
      aborted = false;
      mode = 0;
      sourceStream = null;
      sourceBytes = null;
      contentBytes = EMPTY_BYTES;
      fileComment = "";
      filePath = "";
      fileName = "";
      decompressedSize = 0L;
      initialized = false;
   }

   /**
    * Precedence is a non-empty filePath, then archiveFile without a trailing ".gz" (needs more
    * than four characters), then archiveFile plus ".zipped". The result goes through baseName. For
    * example, empty filePath and archive "log.gz" give "log"; archive "log.bin" gives
    * "log.bin.zipped".
    */
   private String deriveCompressedName()
   {
      String endResult = "";
      endResult = archiveFile + ".zipped";
      if (!filePath.equals(""))
      {
         endResult = filePath;
      }
      else
      {
         if ((archiveFile.length() > 4)
         && (archiveFile.toLowerCase().endsWith(".gz")))
         {
            endResult = archiveFile.substring(0, archiveFile.length() - 3);
         }
      }
      endResult = baseName(endResult);
      return endResult;
   }

   /**
    * Precedence is the header's fileName, then archiveFile without ".gz" with ".index" added after
    * the first member, then archiveFile plus ".index.unzipped". For example, archive "a.gz" gives
    * "a" for member 0 and "a.2" for member 2; archive "a.bin" gives "a.bin.1.unzipped" for member
    * 1.
    */
   private String deriveUncompressedName()
   {
      String endResult = "";
      endResult = archiveFile + "." + entryIndex + ".unzipped";
      if (!fileName.equals(""))
      {
         endResult = fileName;
      }
      else
      {
         if ((archiveFile.length() > 4)
         && (archiveFile.toLowerCase().endsWith(".gz")))
         {
            endResult = archiveFile.substring(0, archiveFile.length() - 3) + (entryIndex > 0 ? "." + entryIndex : "");
         }
      }
      endResult = baseName(endResult);
      return endResult;
   }

   private void decompressUnixCompress() throws DecodeException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");
      if ((archiveFile.equals("")) && (sourceBytes == null || sourceBytes.length <= 0))
      {
         raiseError(119, "A valid archive filename must be specified.");
      }
      // Names are resolved unless the state is already 1, so the output path below uses the
      // current filePath.
      if (state != 1)
      {
         resolveNames();
      }
      InputStream inputStream = null;
      // Controls whether the input is closed afterwards: for a caller's archiveStream it follows
      // closeArchiveStream, while streams opened here stay true and are always closed.
      boolean useExistingCallerSteam = true;
      OutputStream outputStream = null;
      try
      {
         if (archiveStream != null)
         {
            inputStream = archiveStream;
            useExistingCallerSteam = closeArchiveStream;
         }
         else if (!archiveFile.equals(""))
         {
            inputStream = new FileInputStream(archiveFile);
         }
         else
         {
            inputStream = new ByteArrayInputStream(sourceBytes);
         }
         // The output is written at outputDir plus filePath; any failure to open input or output
         // is reported as code 119.
         outputStream = new FileOutputStream(outputDir + filePath);
      }
      catch (IOException e)
      {
         throw new DecodeException(119, "Archive file " + archiveFile + " was not found.");
      }
      try
      {
        try
        {
          totalBytes = inputStream.available();
        }
        catch (Exception e)
        {
          totalBytes = 0L;
        }
         StreamCopier.expand(inputStream, outputStream, archiveOptions, totalBytes);
      }
      catch (IOException e)
      {
         throw new DecodeException(e);
      } finally
      {
         try
         {
            if (useExistingCallerSteam && inputStream != null)
            {
               inputStream.close();
               inputStream = null;
            }
            if (outputStream != null)
            {
               outputStream.close();
               outputStream = null;
            }
         }
         catch (IOException e2)
         {
            // do nothing
         }
      }
   }

   /**
    * Adds a new member after the existing bytes of archiveFile. It needs mode 0, a file archive
    * rather than in-memory bytes, and a non-empty archiveFile. The begin event fires before any
    * stream opens, so a cancel leaves the archive untouched.
    */
   public void append() throws DecodeException
   {
      if (mode == 1)
      {
         throw new DecodeException(702, "Append is not supported by the UnixCompress compression method.");
      }
      if (sourceBytes != null && sourceBytes.length != 0)
      {
         raiseError(121, "Append not supported for in-memory archives.");
      }
      if (archiveFile.length() == 0)
         raiseError(119, "A valid archive filename must be specified.");
      if (isBusy())
         raiseError(125, "Component is busy.");
      boolean[] cancelFlag = new boolean[1];
      cancelFlag[0] = false;
      fireBeginFile(0, cancelFlag);
      if (cancelFlag[0])
         return;
      OutputStream outputSteam = null;
      CompressOutputStream encoder = null;
      InputStream fileIn = sourceStream;
      try
      {
         bytesProcessed = 0L;
         if (!archiveFile.equals("")
         && (new File(archiveFile).getCanonicalPath().equals(fileIn == null ? new File(filePath).getCanonicalPath() : "")))
         {
            raiseError(112, "File cannot be compressed to itself.");
         }
         if (fileIn == null)
         {
            totalBytes = new File(filePath).length();
         }
         else
         {
           try
           {
              totalBytes = fileIn.available();
           }
           catch (Exception e)
           {
             totalBytes = 0L;
           }
         }
         state = 2;
         // Opened in append mode, so the existing members stay and the new compressed member
         // follows them.
         outputSteam = archiveFile.equals("") ? null : new FileOutputStream(archiveFile, true);
         encoder = new CompressOutputStream(outputSteam, encoding, progressFromEncoder ? this : null);
         if (fileIn == null)
         {
            fileIn = new FileInputStream(filePath);
         }
         if (fileName.equals(""))
         {
            fileName = deriveCompressedName();
         }
         encoder.setComment(fileComment);
         encoder.setFileName(fileName);
         if (sourceStream == null)
         {
            encoder.setModifiedTime(new File(filePath).lastModified());
         }
         encoder.setHeaderOption(headerOption);
         byte[] buffer = new byte[bufferSize];
         int bytesRead;
         while ((bytesRead = fileIn.read(buffer, 0, bufferSize)) > 0)
         {
            if (aborted)
               break;
            bytesProcessed = (bytesProcessed + bytesRead);
            if (!progressFromEncoder)
            {
               fireProgress(null, 0, archiveFile, bytesProcessed);
            }
            encoder.write(buffer, 0, bytesRead);
            doEvents(0);
         } fileIn.close();
         encoder.close();
         // Unlike compress, the output is always closed here, because this method always opens it
         // itself.
         outputSteam.close();
         if ((aborted) && deleteOnAbort)
         {
            File f = new File(archiveFile);
            f.delete();
            aborted = false;
         }
         state = 1;
         fireEndFile(0);
      }
      catch (Exception e)
      {
         try
         {
            if (fileIn != null)
            {
               fileIn.close();
            }
            if (encoder != null)
            {
               encoder.close();
            }
            if (outputSteam != null)
            {
               outputSteam.close();
            }
            if (decoder != null)
            {
               decoder.close();
            }
         }
         catch (Exception ignore)
         {
            // do nothing
         }
         handleError(e);
      }
      finally
      {
         state = 1;
      }
   }

   /**
    * The decoder is set to null even when close fails, so the next openDecoder starts fresh.
    */
   @Override
   protected void closeDecoder() throws DecodeException
   {
      if (decoder != null)
      {
         try
         {
            decoder.close();
         }
         catch (Exception e)
         {
            throw new DecodeException(e);
         }
         finally
         {
            decoder = null;
         }
      }
   }
}
