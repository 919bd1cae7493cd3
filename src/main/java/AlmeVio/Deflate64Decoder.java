package AlmeVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;

/**
 * Deflate64 (zip method 9) engine over Apache Commons Compress: that decoder pulls from a stream,
 * so the compressed bytes are gathered until the end of input and decoded from memory.
 */
class Deflate64Decoder extends DecompressEngine {
    private final ByteArrayOutputStream gathered = new ByteArrayOutputStream();
    private ByteArrayInputStream source;
    private InputStream decoder;
    private boolean finished;

    /** Opens the decoder over the gathered bytes. */
    protected InputStream open(InputStream in) throws IOException {
        return new Deflate64CompressorInputStream(in);
    }

    public void setInput(byte[] buf, int off, int len) {
        gathered.write(buf, off, len);
    }

    public void markEndOfInput() {
        source = new ByteArrayInputStream(gathered.toByteArray());
    }

    public boolean needsInput() {
        return source == null;
    }

    public boolean isFinished() {
        return finished;
    }

    public int inflate(byte[] buf, int off, int len) throws DecodeException {
        if (source == null || finished) return 0;
        try {
            if (decoder == null) decoder = open(source);
            int n = decoder.read(buf, off, len);
            if (n < 0) finished = true;
            return Math.max(n, 0);
        } catch (IOException e) {
            throw new DecodeException(102, "The compressed data is invalid: " + e.getMessage());
        }
    }

    /** The gathered bytes the decoder has not read. */
    public byte[] readBytes(int size) {
        if (source == null) return new byte[0];
        byte[] out = new byte[Math.min(size, source.available())];
        source.read(out, 0, out.length);
        return out;
    }
}
