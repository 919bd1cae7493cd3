package AlmeVio;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A growing byte buffer written at its end and read from a position; ints are 4 bytes big-endian,
 * and a string or byte block read whole (readBytes(), readString) has a 4-byte length before it.
 */
class ByteBuf implements BinarySink {
	protected byte[] data;
	protected int count;
	protected int position;

	public ByteBuf() {
		data = new byte[64];
	}

	public ByteBuf(byte[] bytes) {
		data = bytes == null ? new byte[0] : bytes;
		count = data.length;
	}

	public int getPosition() {
		return position;
	}

	public byte byteAt(int index) {
		if (index >= count) {
			throw new DecodeException("The buffer has no byte at " + index + ".");
		}
		return data[index];
	}

	public byte readByte() {
		return byteAt(position++);
	}

	public int readInt() {
		byte[] b = readBytes(4);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	public byte[] readBytes(int length) {
		if (length < 0 || position + length > count) {
			throw new DecodeException("The buffer holds fewer than " + length + " bytes.");
		}
		position += length;
		return Arrays.copyOfRange(data, position - length, position);
	}

	public byte[] readBytes() {
		return readBytes(readInt());
	}

	public byte[] readRemaining() {
		return readBytes(count - position);
	}

	public String readString(String charset) {
		try {
			return new String(readBytes(), charset);
		} catch (UnsupportedEncodingException e) {
			throw new DecodeException(e);
		}
	}

	public void write(byte[] bytes, int offset, int length) {
		if (count + length > data.length) {
			data = Arrays.copyOf(data, Math.max(data.length * 2, count + length));
		}
		System.arraycopy(bytes, offset, data, count, length);
		count += length;
	}

	public void writeBytes(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	public void writeByte(byte value) {
		write(new byte[] {value}, 0, 1);
	}

	public void writeByteValue(int value) {
		writeByte((byte) value);
	}

	public void writeUnsignedByte(int value) {
		writeByte((byte) value);
	}

	public void writeInt(int value) {
		writeBytes(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(data, count);
	}

	public byte[] toArray() {
		return toByteArray();
	}

	public long size() {
		return count;
	}
}
