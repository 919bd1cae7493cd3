package AlmeVio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a zip entry under the traditional PKWARE cipher. The last of the 12 header bytes must
 * match the high byte of the CRC, or of the DOS time when the CRC follows the data (code 105).
 */
class ZipCryptoInputStream extends FilterInputStream {
    private static final int[] CRC_TABLE = new int[256];
    private int key0 = 0x12345678;
    private int key1 = 0x23456789;
    private int key2 = 0x34567890;

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            CRC_TABLE[n] = c;
        }
    }

    ZipCryptoInputStream(InputStream in, byte[] password, long crc, int dosTime) throws IOException {
        super(in);
        for (byte b : password) updateKeys(b);
        byte[] header = new byte[12];
        for (int i = 0; i < 12; i++) {
            int c = in.read();
            if (c < 0) throw new CodedException(101, "Unexpected end of archive.");
            header[i] = (byte) decrypt(c);
        }
        int check = header[11] & 0xFF;
        if (check != ((crc >>> 24) & 0xFF) && check != ((dosTime >>> 8) & 0xFF)) {
            throw new CodedException(105, "The password is incorrect.");
        }
    }

    private int crc32(int crc, int b) {
        return CRC_TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }

    private void updateKeys(int b) {
        key0 = crc32(key0, b);
        key1 = (key1 + (key0 & 0xFF)) * 134775813 + 1;
        key2 = crc32(key2, key1 >>> 24);
    }

    private int decrypt(int c) {
        int temp = (key2 | 2) & 0xFFFF;
        int plain = (c ^ ((temp * (temp ^ 1)) >>> 8)) & 0xFF;
        updateKeys(plain);
        return plain;
    }

    public int read() throws IOException {
        int c = in.read();
        return c < 0 ? c : decrypt(c);
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        for (int i = 0; i < n; i++) buf[off + i] = (byte) decrypt(buf[off + i] & 0xFF);
        return n;
    }
}
