package AlmeVio;

import java.util.Base64;

/**
 * Encodes bytes as base64 text. Format 0 writes one line, 1 lines of 76 characters (MIME) and 2
 * the URL-safe alphabet.
 */
public class Base64Encoder {
    private byte[] input = new byte[0];
    private byte[] output = new byte[0];
    private int format;

    public void reset() {
        input = new byte[0];
        output = new byte[0];
        format = 0;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setInput(byte[] data) {
        input = data == null ? new byte[0] : data;
    }

    public void encode() {
        output = (format == 1 ? Base64.getMimeEncoder() : format == 2 ? Base64.getUrlEncoder() : Base64.getEncoder()).encode(input);
    }

    public byte[] getOutput() {
        return output;
    }
}
