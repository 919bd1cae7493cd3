/*
 * Write-only DataStream that passes writes, flush and close to a wrapped OutputStream or to a file
 * it opens. Reads return -1 and getPosition returns -1. Locking, seeking, resizing, mark and reset
 * do nothing.
 */
package AlmeVio;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Write-only stream over an OutputStream or a file.
 */
public class StreamOutputAdapter implements DataStream {
   OutputStream stream;

   public StreamOutputAdapter(String fileName) throws FileNotFoundException {
      // Without a flag the file is opened for appending, so existing content is kept.
      this(fileName, true);
   }

   public StreamOutputAdapter(String fileName, boolean append) throws FileNotFoundException {
      if (append) {
         stream = new FileOutputStream(fileName, true);
      } else {
         // Overwrites any existing file from the start.
         stream = new FileOutputStream(fileName, false);
      }
   }

   public StreamOutputAdapter(OutputStream stream) {
      this.stream = stream;
   }

   @Override
   public boolean canRead() {
      return false;
   }

   @Override
   public boolean canSeek() {
      return false;
   }

   @Override
   public boolean canWrite() {
      return true;
   }

   @Override
   public boolean canTimeout() {
      return false;
   }

   @Override
   public boolean isAsync() {
      return false;
   }


   @Override
   public void lock(long locktimeVal, LockHandle recpt) {

   }


   @Override
   public int read(byte[] buf) throws IOException {
      // Returns -1, as a stream at its end would, because this adapter cannot read.
      return -1;
   }


   @Override
   public int read(byte[] buf, int off, int len) throws IOException {
      return -1;
   }


   @Override
   public void write(byte[] buf) throws IOException {
      stream.write(buf);
   }


   @Override
   public void write(byte[] buf, int off, int len) throws IOException {
      stream.write(buf, off, len);
   }


   @Override
   public void seek(long pos) throws IOException {

   }


   @Override
   public void setLength(long index) {

   }

   @Override
   public void mark(int ptr) throws IOException {

   }


   @Override
   public void reset() throws IOException {

   }


   @Override
   public void close() throws IOException {
      // Closing the adapter closes the wrapped stream as well.
      stream.close();
   }


   @Override
   public void flush() throws IOException {
      stream.flush();
   }

   @Override
   public long getPosition() throws IOException {
      return -1;
   }
}
