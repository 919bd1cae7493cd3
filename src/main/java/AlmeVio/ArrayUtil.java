package AlmeVio;

import java.io.UnsupportedEncodingException;

/**
 * Byte array helpers: parts of an array, and text from and to bytes in a named or the platform's
 * encoding.
 */
class ArrayUtil {
    /** length bytes from offset on. */
    static byte[] subarray(byte[] data, int offset, int length) {
        return java.util.Arrays.copyOfRange(data, offset, offset + length);
    }

    static byte[] copyRange(byte[] data, int offset, int length) {
        return subarray(data, offset, length);
    }

    static void copy(byte[] from, int fromOffset, byte[] to, int toOffset, int length) {
        System.arraycopy(from, fromOffset, to, toOffset, length);
    }

    /** length bytes from offset on as text in UTF-8. */
    static String bytesToString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, java.nio.charset.StandardCharsets.UTF_8);
    }

    static String decodeDefault(byte[] bytes) {
        return new String(bytes);
    }

    static String decode(byte[] bytes, String encoding) throws CodedException {
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new CodedException(199, "Unsupported encoding " + encoding + ".");
        }
    }

    static byte[] encodeDefault(String text) {
        return text.getBytes();
    }

    static byte[] encode(String text, String encoding) throws CodedException {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new CodedException(199, "Unsupported encoding " + encoding + ".");
        }
    }
}
