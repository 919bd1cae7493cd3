package AlmeVio;

/**
 * Names of the 7z coder ids (0x030101 is LZMA).
 */
class CompressionMethods {
    static String nameOf(long id) {
        switch ((int) id) {
            case 0: return "Copy";
            case 0x21: return "LZMA2";
            case 0x030101: return "LZMA";
            case 0x030401: return "PPMD";
            case 0x040108: return "Deflate";
            case 0x040109: return "Deflate64";
            case 0x040202: return "BZip2";
            case 0x06F10701: return "AES";
            default: return "Unknown";
        }
    }
}
