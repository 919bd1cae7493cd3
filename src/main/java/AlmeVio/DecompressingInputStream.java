/*
 * Decompresses bytes pulled from an underlying InputStream through a DecompressEngine. read first
 * asks the engine for output, and only when it yields nothing and needs input does fillBuffer read
 * the next chunk into buffer and pass it on. An optional CRC is built over the decompressed bytes
 * and compared on close. bytesRead counts bytes taken from the underlying stream, including header
 * and footer bytes read by the protected helpers. Subclasses can override verifyFooter, which
 * close calls once the engine reports finished.
 */
package AlmeVio;

import java.io.IOException;
import java.io.InputStream;

public class DecompressingInputStream extends InputStream implements ByteCounted
{
    /**
     * When true, close also closes the wrapped stream; it is false by default.
     */
    public void setCloseUnderlying(boolean b) {
        this.closeUnderlying = b;
    }

    protected InputStream input ;
    protected DecompressEngine inflater ;
    protected byte[] buffer ;
    /**
     * Holds the result of the latest underlying read, which is -1 at end of stream.
     */
    protected int lastReadCount ;
    protected long bytesRead = 0 ;
    protected Checksum checksum = null ;
    /**
     * Zero means close skips the CRC comparison, even when a checksum is being computed.
     */
    int expectedCrc = 0 ;
    /**
     * Reused by read(), so single-byte reads allocate nothing.
     */
    private byte[] singleByte = new byte[1] ;
    protected boolean closeUnderlying = false ;
    protected boolean closed ;

    /**
     * When set, read returns 0 instead of looping again if a refill yields no bytes.
     */
    private boolean allowZeroRead = false ;

    /**
     * Set by markEndOfInput. After that, fillBuffer returns 0 for an empty or ended read without
     * telling the engine that input is over.
     */
    private boolean endOfInput = false ;

    /**
     * Uses a 4096-byte read buffer and no checksum.
     */
    public DecompressingInputStream(InputStream inputStream) {
        this.input = inputStream ;

        inflater = new DecompressEngine() ;
        lastReadCount = 0 ;
        buffer = new byte[4096] ;
        closed = false ;
    }

    public DecompressingInputStream(InputStream inputStream, DecompressEngine decompressEngine, int bufferSize) {
        this.input = inputStream ;
        this.inflater = decompressEngine ;
        lastReadCount = 0 ;
        buffer = new byte[bufferSize];
        expectedCrc = 0 ;
        closed = false ;
    }
    public boolean isClosed() {
        return closed;
    }
    /**
     * A checksum is created only when verifyChecksum is true. Otherwise checksumOnBlock is ignored
     * and expectedCrc stays 0, so close skips the check.
     */
    public DecompressingInputStream(InputStream inputStream, DecompressEngine decompressEngine, int bufferSize,
                                    int checksumOnBlock, boolean verifyChecksum)
    {
        this.input = inputStream ;
        this.inflater = decompressEngine ;
        lastReadCount = 0 ;
        buffer = new byte[bufferSize];

        if (verifyChecksum) {
            checksum = new Crc32Checksum() ;
            expectedCrc = checksumOnBlock ;
        }

        closed = false ;
    }

    @Override
    public int available() throws IOException {
        if (closed) {
            throw new IOException("Input stream was already closed.");
        }
        // Returns 1 as a hint that more data may follow until the engine is finished; it is not
        // the count of bytes ready.
        return inflater.isFinished() ? 0 : 1 ;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (closed)
            return ;

        // The comparison runs before the footer check and before the wrapped stream is closed. If
        // it throws, closed stays false and the wrapped stream stays open.
        if (expectedCrc != 0 && checksum != null) {
            if (expectedCrc != checksum.getValue()) {
                throw new DecodeException(127, "The CRC checksum is incorrect.") ;
            }
        }

        if (inflater.isFinished()) {
            verifyFooter();
        }

        if (this.closeUnderlying)
            this.input.close();

        closed = true ;
    }

    public void markEndOfInput(boolean debug)
    {
        endOfInput = true;
    }

    /**
     * Reads one chunk of up to buffer.length bytes and returns the count. On -1 the engine is told
     * that input has ended; otherwise the chunk becomes the engine's next input.
     */
    protected int fillBuffer() throws IOException {
        lastReadCount = input.read(buffer, 0, buffer.length) ;

        bytesRead += lastReadCount ;

        if (endOfInput && lastReadCount <= 0) {
            return 0;
        }

        if (lastReadCount < 0) {
            inflater.markEndOfInput() ;
        } else if (lastReadCount > -1) {
            inflater.setInput(buffer, 0, lastReadCount);
        }

        return lastReadCount ;
    }

    @Override
    public int read() throws IOException {
        // The mask turns a byte such as -1 into 255, so real data is never confused with the -1
        // end signal.
        if (read(singleByte, 0, 1) > 0) {
            return singleByte[0] & 0xFF ;
        }

        return -1 ;
    }

    @Override
    public int read(byte input[], int offset, int limit) throws IOException {
        if (closed) {
            throw new IOException("Input stream was already closed.");
        }
        // Offset and length are checked against the caller's array before any decompression
        // happens.
        if ((offset < 0) || ((offset + limit) > input.length)) {
            throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
        }
        if (limit == 0)
            return 0 ;

        for ( ; ; ) {
            // The loop repeats until the engine produces output, reports finished, or a refill is
            // allowed to return zero.
            int decompressed = inflater.inflate(input, offset, limit) ;
            // The checksum covers only decompressed output, never the compressed bytes.
            if (checksum != null)
                checksum.update(input, offset, decompressed) ;

            if (decompressed > 0)
                return decompressed ;

            if (inflater.isFinished())
                return -1 ;

            // No output, not finished and not asking for input means the engine cannot make
            // progress, so the loop would never end.
            if (!inflater.needsInput()) {
                throw new DecodeException(199, "Internal error.");
            }

            try {
                // nothing could be inflated, so fetch more data from input and retry

                if (fillBuffer() == 0 && allowZeroRead) {
                    // Without allowZeroRead, a zero-length refill just repeats the loop.
                    return 0 ;
                }
            } catch (DecodeException e) {
                // return whatever was inflated before the failure, if anything
                if (decompressed > 0)
                    return decompressed;

                throw e ;
            }
        }
    }

    @Override
    public long skip(long count) throws IOException {
        long orig = count;
        byte buff[] = new byte[1000];
        int bytesRead;
        while ((bytesRead = read(buff, 0,
                                 (int)((count > 1000) ? 1000 : count))) > 0) {
            count -= bytesRead;
            if (count == 0)
                return (orig);
        }
        return orig - count;
    }

    @Override
    public long getBytesRead() {
        return bytesRead;
    }

    public void setAllowZeroRead(boolean allow) {
        allowZeroRead = allow ;
    }

    /**
     * Reads four raw bytes from the wrapped stream, bypassing the engine, and throws IOException
     * if the stream ends first.
     */
    protected int readLittleEndianInt() throws IOException {
        byte buf[] = new byte[4];
        int   ch = 0;
        for (int i = 0; i < 4; i++) {
            ch = input.read();
            bytesRead += 1;
            if (ch != -1)
                buf[i] = (byte)ch;
            else
                throw new IOException("Could not read from underlying input stream.");
        }
        return decodeLittleEndian(buf, 0, 4);
    }

    /**
     * The byte at offset is the least significant, so bytes 01 02 03 04 give 0x04030201.
     */
    protected int decodeLittleEndian(byte[] buf, int offset, int len)
            throws IOException {
        int val = 0;
        for (int i = len - 1; i >= 0; --i) {
            val <<= 8;
            val |= (0xFF & (int)buf[offset + i]);
        }
        return val;
    }

    /**
     * Empty hook, which close calls only after the engine reports finished.
     */
    protected void verifyFooter() throws IOException {
    }

    /**
     * Only checks that a byte is present and counts it; the value itself is discarded.
     */
    protected void readHeaderByte() throws IOException {
        int value = input.read();

        if (value == -1)
            throw new DecodeException(102, "The header is invalid.") ;

        bytesRead += 1;
    }

    // the inflater may hold fewer bytes than requested;
    // the rest is read from the underlying stream.

    protected byte[] readFooterBytes(int size) throws DecodeException {
        // For size 8 when the engine returns 3 leftover bytes, those fill footer[0..2] and five
        // more come from the wrapped stream. Any shortfall or IOException becomes DecodeException
        // 127.
        byte[] footer = new byte[size] ;

        byte[] decompressed = inflater.readBytes(size) ;
        System.arraycopy(decompressed, 0, footer, 0, decompressed.length);

        if (decompressed.length < size) {
            try {
                for (int i = decompressed.length; i < size; i++) {
                    int value = input.read();

                    bytesRead += 1;
                    if (value != -1) {
                        footer[i] = (byte)value;
                    } else
                        throw new DecodeException(127, "The footer is truncated or absent.");
                }
            } catch (java.io.IOException e) {
                throw new DecodeException(127, "The footer is truncated or absent.") ;
            }
        }

        return footer ;
    }
}
