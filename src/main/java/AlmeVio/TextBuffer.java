package AlmeVio;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growing text with the encoding its bytes are read and written in (UTF-8 unless set). With
 * joinValues, each value appended goes on a line of its own.
 */
public class TextBuffer {
	private final StringBuilder text = new StringBuilder();
	private Charset encoding = Charset.forName("UTF-8");
	private boolean joinValues;

	public void setEncoding(String name) {
		encoding = Charset.forName(name);
	}

	public void setJoinValues(boolean joinValues) {
		this.joinValues = joinValues;
	}

	public void append(Object value) {
		if (joinValues && text.length() > 0) {
			text.append("\r\n");
		}
		text.append(value);
	}

	/**
	 * Appends the bytes from offset to the end, read in the buffer's encoding.
	 */
	public void appendBytes(byte[] bytes, int offset) {
		append(new String(bytes, offset, bytes.length - offset, encoding));
	}

	public String asString() {
		return text.toString();
	}

	public String toString() {
		return text.toString();
	}

	/**
	 * The bytes from start up to end of the text in the buffer's encoding.
	 */
	public byte[] getBytes(int start, int end) {
		return Arrays.copyOfRange(text.toString().getBytes(encoding), start, end);
	}

	public int length() {
		return text.length();
	}
}
