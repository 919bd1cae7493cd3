package AlmeVio;

import java.io.IOException;

/**
 * A stream that says what it can do (read, write, seek, time out) and may be positioned and locked.
 */
public interface DataStream {
   boolean canRead();

   boolean canSeek();

   boolean canWrite();

   boolean canTimeout();

   boolean isAsync();

   void lock(long lockTime, LockHandle handle);

   int read(byte[] buf) throws IOException;

   int read(byte[] buf, int off, int len) throws IOException;

   void write(byte[] buf) throws IOException;

   void write(byte[] buf, int off, int len) throws IOException;

   void seek(long pos) throws IOException;

   void setLength(long length);

   void mark(int pos) throws IOException;

   void reset() throws IOException;

   void close() throws IOException;

   void flush() throws IOException;

   long getPosition() throws IOException;
}
