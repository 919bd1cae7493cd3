package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes zip entries to a stream: local header, data and, when asked, a data descriptor. An
 * entry's local header offset is the count of bytes this writer has written before it.
 */
class EntryWriter {
    private final OutputStream out;
    private final int level;
    private final String encoding;
    private boolean dataDescriptor = true;
    private boolean zip64;
    private ZipEntry entry;
    private long written;

    EntryWriter(OutputStream out, int level, String encoding) {
        this.out = out;
        this.level = level;
        this.encoding = encoding;
    }

    void setDataDescriptor(boolean dataDescriptor) {
        this.dataDescriptor = dataDescriptor;
    }

    void setZip64(boolean zip64) {
        this.zip64 = zip64;
    }

    /**
     * Writes the local header; a Zip64 entry gets saturated sizes and a 20-byte Zip64 extra with
     * both sizes before the entry's own extra data.
     */
    void writeLocalHeader(ZipEntry entry) throws IOException {
        this.entry = entry;
        if (zip64) entry.setZip64(true);
        entry.setLocalHeaderOffset(written);
        byte[] name = encoding.equals("") ? ArrayUtil.encodeDefault(entry.getName()) : ArrayUtil.encode(entry.getName(), encoding);
        int flags = entry.getFlagOverride() != -1 ? entry.getFlagOverride() : (entry.isEncrypted() ? 1 : 0);
        boolean big = entry.isZip64();
        writeLittleEndian(0x04034b50, 4);
        writeLittleEndian(entry.getVersion(), 2);
        writeLittleEndian((flags & ~8) | (dataDescriptor ? 8 : 0), 2);
        writeLittleEndian(entry.getMethod(), 2);
        writeLittleEndian(entry.getDosTime(), 4);
        writeLittleEndian(entry.getCrc(), 4);
        writeLittleEndian(big ? -1 : entry.getCompressedSize(), 4);
        writeLittleEndian(big ? -1 : entry.getSize(), 4);
        writeLittleEndian(name.length, 2);
        writeLittleEndian(entry.getExtra().length + (big ? 20 : 0), 2);
        write(name, name.length);
        if (big) {
            writeLittleEndian(1, 2);
            writeLittleEndian(16, 2);
            writeLittleEndian(entry.getSize(), 8);
            writeLittleEndian(entry.getCompressedSize(), 8);
        }
        write(entry.getExtra(), entry.getExtra().length);
    }

    /**
     * Deflates data at the writer's level (stored at level 0 or when empty), sets the entry's
     * method, CRC and sizes, and writes the whole entry.
     */
    void writeEntry(ZipEntry entry, byte[] data) throws IOException {
        byte[] stored = data;
        entry.setMethod(0);
        if (level > 0 && data.length > 0) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(buf, new Deflater(level, true))) {
                z.write(data);
            }
            stored = buf.toByteArray();
            entry.setMethod(8);
        }
        Checksum crc = new Checksum();
        crc.update(data, 0, data.length);
        entry.setCrc(crc.getValue() & 0xFFFFFFFFL);
        entry.setSize(data.length);
        entry.setCompressedSize(stored.length);
        writeLocalHeader(entry);
        write(stored, stored.length);
        closeEntry();
    }

    /** Ends the entry, writing its data descriptor if one is asked for. */
    void closeEntry() throws IOException {
        long start = written;
        if (dataDescriptor) {
            int width = entry.isZip64() ? 8 : 4;
            writeLittleEndian(0x08074b50, 4);
            writeLittleEndian(entry.getCrc(), 4);
            writeLittleEndian(entry.getCompressedSize(), width);
            writeLittleEndian(entry.getSize(), width);
        }
        entry.setDataLength(written - start);
    }

    private void write(byte[] b, int len) throws IOException {
        out.write(b, 0, len);
        written += len;
    }

    private void writeLittleEndian(long value, int numBytes) throws IOException {
        for (int q = 0; q < numBytes; ++q, value >>= 8) out.write((int) value);
        written += numBytes;
    }
}
