package AlmeVio;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Push-mode inflater of raw deflate data (no zlib header, as in zip entries and gzip members):
 * input is handed in with setInput, output taken with inflate.
 */
public class DecompressEngine {
    private final Inflater inflater = new Inflater(true);
    private byte[] input = new byte[0];
    private int inputEnd;
    private boolean endOfInput;

    public void setInput(byte[] buf, int off, int len) {
        input = buf;
        inputEnd = off + len;
        inflater.setInput(buf, off, len);
    }

    /** The source has no more bytes: an inflater still wanting input then fails. */
    public void markEndOfInput() {
        endOfInput = true;
    }

    public boolean needsInput() {
        return inflater.needsInput();
    }

    public boolean isFinished() {
        return inflater.finished();
    }

    public int inflate(byte[] buf, int off, int len) throws DecodeException {
        try {
            int n = inflater.inflate(buf, off, len);
            if (n == 0 && endOfInput && inflater.needsInput() && !inflater.finished()) {
                throw new DecodeException(127, "The compressed data is truncated.");
            }
            return n;
        } catch (DataFormatException e) {
            throw new DecodeException(102, "The compressed data is invalid: " + e.getMessage());
        }
    }

    /**
     * Takes up to size of the input bytes left over after the end of the compressed data.
     */
    public byte[] readBytes(int size) {
        int n = Math.min(size, inflater.getRemaining());
        int start = inputEnd - inflater.getRemaining();
        byte[] out = new byte[n];
        System.arraycopy(input, start, out, 0, n);
        inflater.setInput(input, start + n, inputEnd - start - n);
        return out;
    }
}
