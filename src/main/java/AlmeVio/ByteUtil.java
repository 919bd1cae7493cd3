package AlmeVio;

/**
 * Byte and string helpers for the DER codecs and the archive code.
 */
class ByteUtil {
    /**
     * The content length of the DER element whose tag is at pos, or -1 while its header is not all
     * there; lengthMode 1 also gives -1 while its content is not all there.
     */
    static int readLength(byte[] buf, int pos, int lengthMode) {
        int n = Asn1Reader.contentLength(buf, pos);
        return lengthMode == 1 && pos + Asn1Reader.headerLength(buf, pos) + n > buf.length ? -1 : n;
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The text of a setting as given; null reads as empty.
     */
    static String decode(String text) {
        return text == null ? "" : text;
    }

    /**
     * The text encoded with the given method: 1 is base64 of its UTF-8 bytes (the one used).
     */
    static String encode(int method, String text) {
        return method == 1 ? java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) : text;
    }

    /**
     * Whether the platform can read the system's proxy settings: all but Android.
     */
    static boolean supportsProxyDetection(Object platform) {
        return !"Android".equals(platform);
    }

    static byte[] toBytes(String text) { return PlatformUtils.toBytes(text); }

    /**
     * The data as base64 text bytes, broken into lines of 76 with lineBreaks.
     */
    static byte[] encode(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }

    /**
     * The parts of the text between the separators, each trimmed when trim holds.
     */
    static String[] split(String text, String separator, boolean trim) {
        String[] parts = text.split(java.util.regex.Pattern.quote(separator), -1);
        for (int i = 0; trim && i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /** Header text as its octets, one byte a character (ISO-8859-1). */
    static byte[] stringToBytes(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static String bytesToString(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static String toEncodedString(byte[] bytes) { return bytesToString(bytes); }

    /** The value as length bytes, big-endian. */
    static byte[] toBytes(int value, int length) {
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8) {
            out[i] = (byte) value;
        }
        return out;
    }

    /** length bytes from offset on read as a big-endian number. */
    static int readInt(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | bytes[offset + i] & 0xff;
        }
        return value;
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] out = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    static String base64UrlEncode(byte[] bytes) {
        return java.util.Base64.getUrlEncoder().encodeToString(bytes);
    }

    /** The text without any of the characters. */
    static String stripChars(String text, char[] chars) {
        for (char c : chars) {
            text = text.replace(String.valueOf(c), "");
        }
        return text;
    }
}
