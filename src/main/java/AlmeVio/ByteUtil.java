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
}
