package AlmeVio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the archive components: sources and targets, busy state (2 compressing, 3 extracting),
 * events to an ArchiveListener, errors with codes, and writing an extracted file.
 */
abstract class ArchiveComponent
{
   protected static final byte[] EMPTY_BYTES = new byte[0];

   protected ArchiveListener listener;
   protected ArchiveOptions archiveOptions;
   protected String archiveFile = "";
   protected InputStream archiveStream;
   protected OutputStream outputStream;
   protected boolean closeArchiveStream;
   protected boolean closeOutputStream;
   protected boolean deleteOnAbort;
   protected boolean progressFromEncoder;
   protected boolean aborted;
   protected int state;
   protected int bufferSize = 4096;
   protected long bytesProcessed;
   protected long totalBytes;
   protected String encoding = "ISO-8859-1";
   protected String filter = "";
   protected int headerOption;
   protected String pathSeparator = File.separator;
   private boolean overwrite;
   private boolean writeToProgressEvent;

   /** component receives the events when it is an ArchiveListener. */
   protected ArchiveComponent(Object component)
   {
      if (component instanceof ArchiveListener)
         listener = (ArchiveListener)component;
   }

   protected abstract void closeDecoder() throws DecodeException;

   /** Handles the base properties; an unknown name is an error. */
   protected String getProperty(PropertyRequest propRequest) throws DecodeException
   {
      if (propRequest.is("Encoding"))
      {
         if (propRequest.isGet())
            return encoding;
         encoding = propRequest.getValue();
         return "";
      }
      raiseError(124, "Unknown property: " + propRequest.getName() + ".");
      return "";
   }

   /** The archive to read or write. */
   public void setInputPath(String path) throws DecodeException
   {
      if (isBusy())
         raiseError(125, "Component is busy.");
      archiveFile = path;
      archiveStream = null;
   }

   public void setOverwrite(boolean overwrite)
   {
      this.overwrite = overwrite;
   }

   public void setFilter(String filter)
   {
      this.filter = filter;
   }

   public boolean getWriteToProgressEvent()
   {
      return writeToProgressEvent;
   }

   /** When set, extracted data goes to the progress events instead of files. */
   public void setWriteToProgressEvent(boolean writeToProgressEvent)
   {
      this.writeToProgressEvent = writeToProgressEvent;
   }

   protected boolean isBusy()
   {
      return state == 2 || state == 3;
   }

   protected void raiseError(int code, String message) throws DecodeException
   {
      throw new DecodeException(code, message);
   }

   protected void handleError(Exception e) throws DecodeException
   {
      if (e instanceof DecodeException)
         throw (DecodeException)e;
      throw new DecodeException(e);
   }

   protected void beginOperation()
   {
      aborted = false;
      bytesProcessed = 0;
   }

   /** An existing archive file is only written over when overwrite is set. */
   protected boolean canProceed()
   {
      return archiveFile.equals("") || overwrite || !new File(archiveFile).exists();
   }

   protected void clearInput() throws DecodeException
   {
      closeDecoder();
      archiveStream = null;
   }

   /** Lets other threads run between blocks; one of them may set aborted. */
   protected void doEvents(int wait)
   {
      Thread.yield();
   }

   protected String normalizeName(String name)
   {
      return name.replace('\\', '/');
   }

   protected String normalizePath(String path)
   {
      return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
   }

   /** The last part of a path, e.g. "logs" for "/var/logs". */
   protected String baseName(String path)
   {
      return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
   }

   protected void fireBeginFile(int index, boolean[] skip)
   {
      if (listener != null)
         listener.onBeginFile(index, skip);
   }

   protected void fireEndFile(int index)
   {
      if (listener != null)
         listener.onEndFile(index);
   }

   protected void fireProgress(byte[] data, int length, String file, long processed)
   {
      if (listener != null)
         listener.onProgress(data, length, file, processed);
   }

   protected void fireWarning(String message, int code, int index, String file)
   {
      if (listener != null)
         listener.onWarning(message, code, index, file);
   }

   /**
    * Writes one extracted file: to the progress events, to outputStream, or to path (a directory
    * is made). Returns false, writing nothing, for a name the filter (with * and ?) leaves out or
    * an existing file without overwrite.
    */
   protected boolean writeEntry(String path, String name, DecompressInputStream in, long size, int attributes,
      boolean directory) throws IOException
   {
      if (!ByteUtil.isEmpty(filter) && !name.matches(filter.replace(".", "\\.").replace("*", ".*").replace("?", ".")))
         return false;
      if (directory)
         return new File(path).mkdirs() || new File(path).isDirectory();
      if (!writeToProgressEvent && outputStream == null && new File(path).exists() && !overwrite)
         return false;
      OutputStream out = writeToProgressEvent ? null : outputStream != null ? outputStream : new FileOutputStream(path);
      try
      {
         byte[] buffer = new byte[bufferSize];
         int read;
         while (!aborted && (read = in.read(buffer, 0, buffer.length)) > 0)
         {
            bytesProcessed = in.getBytesRead();
            if (out != null)
               out.write(buffer, 0, read);
            fireProgress(out == null ? buffer : null, out == null ? read : 0, name, bytesProcessed);
            doEvents(0);
         }
      }
      finally
      {
         if (out != null && (out != outputStream || closeOutputStream))
            out.close();
      }
      return true;
   }
}
