package AlmeVio;

import java.io.InputStream;

/**
 * PKWARE strong encryption (flag bit 6) is not decoded here: opening such an entry fails as an
 * unsupported method does.
 */
class PkwareInputStream extends InputStream {
    PkwareInputStream(InputStream in, byte[] password, long compressedSize) throws CodedException {
        throw new CodedException(199, "Strong encryption is not supported.");
    }

    public int read() {
        return -1;
    }
}
