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
}
