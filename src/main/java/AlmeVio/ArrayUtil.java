package AlmeVio;

import java.io.UnsupportedEncodingException;

/**
 * Byte array helpers: text from and to bytes in a named or the platform's encoding.
 */
class ArrayUtil {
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
