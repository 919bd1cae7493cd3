/*
 * Wraps an input stream so the bytes returned by the array read feed a running checksum, which
 * close compares with an expected value. Only the array read and skip are served; skipped bytes
 * never reach the checksum.
 */
package AlmeVio;

import java.io.IOException;
import java.io.InputStream;

class CrcInputStream extends InputStream
{
    InputStream input;
    Checksum crc;
    int expectedCrc;

    /**
     * With computeCrc false no checksum is kept, expectedCrc is ignored, and close performs no
     * check.
     */
    public CrcInputStream(InputStream input, int expectedCrc, boolean computeCrc)
    {
        this.input = input;
        if (computeCrc)
        {
            this.crc = new Checksum();
            this.expectedCrc = expectedCrc;
        }
    }

    public int available() throws IOException
    {
        throw new IOException("Method not supported");
    }

    public int read() throws IOException
    {
        throw new IOException("Method not supported");
    }

    public long skip(long in) throws IOException
    {
        return input.skip(in);
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
        int pos = this.input.read(buf, off, len);
        // Only the bytes actually returned by this read are added, not the whole requested length.
        if (this.crc != null) crc.update(buf, off, pos);
        return pos;
    }

    public void close() throws IOException
    {
        // The source is closed before the comparison, so it is released even when the mismatch
        // error is thrown.
        this.input.close();
        if ((this.crc != null) && (this.expectedCrc != this.crc.getValue()))
        {
            throw new CodedException(127, "The CRC checksum is incorrect.");
        }
    }
}
