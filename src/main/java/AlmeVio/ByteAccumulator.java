package AlmeVio;

import java.util.Arrays;

/** A ByteBuf that received bytes are gathered in until a whole message is there. */
class ByteAccumulator extends ByteBuf {
    public void append(byte[] bytes) {
        writeBytes(bytes);
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    public byte[] getBytesFrom(int offset) {
        return Arrays.copyOfRange(data, offset, count);
    }

    /** Drops length bytes from offset on; the bytes after them move up. */
    public void remove(int offset, int length) {
        length = Math.min(length, count - offset);
        System.arraycopy(data, offset + length, data, offset, count - offset - length);
        count -= length;
    }

    public void clear() {
        count = 0;
        position = 0;
    }
}
