package AlmeVio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Text kept as bytes in an encoding (UTF-8 unless set): bytes appended raw are read in the
 * encoding set at the time the text is asked for. With joinValues, each value appended goes on a
 * line of its own.
 */
public class TextBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Charset encoding = Charset.forName("UTF-8");
	private boolean joinValues;

	public void setEncoding(String name) {
		encoding = Charset.forName(name);
	}

	public void setCharset(String name) {
		setEncoding(name);
	}

	public void setJoinValues(boolean joinValues) {
		this.joinValues = joinValues;
	}

	public void append(Object value) {
		if (joinValues && bytes.size() > 0) {
			bytes.writeBytes("\r\n".getBytes(encoding));
		}
		bytes.writeBytes(String.valueOf(value).getBytes(encoding));
	}

	public void append(byte[] data, int offset, int length) {
		bytes.write(data, offset, length);
	}

	/**
	 * Appends the bytes from offset to the end.
	 */
	public void appendBytes(byte[] data, int offset) {
		append(data, offset, data.length - offset);
	}

	public String asString() {
		return new String(bytes.toByteArray(), encoding);
	}

	public String toString() {
		return asString();
	}

	/**
	 * The bytes from start up to end.
	 */
	public byte[] getBytes(int start, int end) {
		return java.util.Arrays.copyOfRange(bytes.toByteArray(), start, end);
	}

	/** The length in bytes. */
	public int length() {
		return bytes.size();
	}
}
