/*
 * Declares a positioned byte sink: write a range of a buffer, get or set the position, flush, and
 * expose its stream, buffer size and capacity.
 */
package AlmeVio;

import java.io.OutputStream;

interface ByteOutput
{
    public void write(byte[] buf, int start, int len);
    public long getPosition();
    public void setPosition(long pos);
    public OutputStream getStream();
    public int getBufferSize();
    public long getCapacity();
    public void flush();
}
