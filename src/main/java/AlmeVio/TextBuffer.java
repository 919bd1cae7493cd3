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

	public String get() {
		return asString();
	}

	public void set(String text) {
		clear();
		append(text);
	}

	public void clear() {
		bytes.reset();
	}

	public void appendInt(int value) {
		append(String.valueOf(value));
	}

	/** Appends the text escaped for XML. */
	public void appendEscaped(Object value) {
		append(PlatformUtils.escapeXml(String.valueOf(value)));
	}

	/** Appends a URL path segment: each character outside unreserved ones percent-encoded. */
	public void appendSegment(Object value) {
		append(java.net.URLEncoder.encode(String.valueOf(value), encoding).replace("+", "%20"));
	}

	public int lastIndexOf(String text) {
		return asString().lastIndexOf(text);
	}

	public int lastIndexOfChar(char ch) {
		return asString().lastIndexOf(ch);
	}

	/** Drops the characters before the index. */
	public void removeBefore(int index) {
		set(asString().substring(index));
	}

	/** Keeps only the characters from start up to end. */
	public void keepRange(int start, int end) {
		set(asString().substring(start, end));
	}

	public String substringFrom(int index) {
		return asString().substring(index);
	}
}
