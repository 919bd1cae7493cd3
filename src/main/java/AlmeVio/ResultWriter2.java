/*
 * Output sink contract covering attributes and values, error and status reporting, content type,
 * and text or byte writing with optional buffering. Only the write methods declare IOException.
 */
package AlmeVio;

import java.io.IOException;

public interface ResultWriter2 {
   void writeAttribute(String name, String value);

   void writeValue(String name, String value);

   void reset();

   void writeError(int code, String message);

   boolean isOpen();

   void setStatus(int status);

   int getStatus();

   void setContentType(String contentType);

   void write(String text) throws IOException;

   void writeLine(String text) throws IOException;

   void writeBytes(byte[] buffer, int offset, int length) throws IOException;

   void setBuffered(boolean buffered);

   String getContentType();
}
