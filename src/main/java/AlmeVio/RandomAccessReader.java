package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Seekable reading of an archive held in a file or in memory. A stream is read into memory by
 * readFully. read returns 0, not -1, at the end.
 */
class RandomAccessReader {
    private RandomAccessFile file;
    private InputStream stream;
    private byte[] data;
    private int pos;

    RandomAccessReader(File file, String mode) throws IOException {
        this.file = new RandomAccessFile(file, mode);
    }

    RandomAccessReader(byte[] data) {
        this.data = data;
    }

    RandomAccessReader(InputStream stream) {
        this.stream = stream;
        this.data = new byte[0];
    }

    void readFully() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.transferTo(out);
        data = out.toByteArray();
        pos = 0;
    }

    boolean isFile() {
        return file != null;
    }

    long length() throws IOException {
        return file != null ? file.length() : data.length;
    }

    long position() throws IOException {
        return file != null ? file.getFilePointer() : pos;
    }

    void seek(long to) throws IOException {
        if (file != null) file.seek(to);
        else pos = (int) to;
    }

    void skip(int count) throws IOException {
        seek(position() + count);
    }

    byte readByte() throws IOException {
        if (file != null) return file.readByte();
        if (pos >= data.length) throw new EOFException("Unexpected end of archive.");
        return data[pos++];
    }

    int read(byte[] buf, int off, int len) throws IOException {
        if (file != null) return Math.max(0, file.read(buf, off, len));
        int n = Math.max(0, Math.min(len, data.length - pos));
        System.arraycopy(data, pos, buf, off, n);
        pos += n;
        return n;
    }

    void close() throws IOException {
        if (file != null) file.close();
        if (stream != null) stream.close();
    }
}
