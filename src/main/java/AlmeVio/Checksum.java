package AlmeVio;

import java.util.zip.CRC32;

/**
 * CRC-32 of the bytes passed to update, as zip and gzip store it.
 */
class Checksum {
    private final CRC32 crc = new CRC32();

    /**
     * A length of 0 or less (a read that hit the end) adds nothing.
     */
    void update(byte[] buf, int off, int len) {
        if (len > 0) crc.update(buf, off, len);
    }

    int getValue() {
        return (int) crc.getValue();
    }
}
