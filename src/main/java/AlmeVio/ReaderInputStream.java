package AlmeVio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads length bytes of an archive from offset on, seeking the shared reader before each read.
 */
class ReaderInputStream extends InputStream {
    private final RandomAccessReader reader;
    private long position;
    private long remaining;

    ReaderInputStream(RandomAccessReader reader, long offset, long length) {
        this.reader = reader;
        this.position = offset;
        this.remaining = length;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (remaining <= 0) return -1;
        if (len == 0) return 0;
        reader.seek(position);
        int n = reader.read(buf, off, (int) Math.min(len, remaining));
        if (n <= 0) throw new CodedException(101, "Unexpected end of archive.");
        position += n;
        remaining -= n;
        return n;
    }
}
