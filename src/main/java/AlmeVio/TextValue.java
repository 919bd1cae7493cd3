package AlmeVio;

/**
 * Holds a name, a UTF-8 text buffer and a label
 *
 */
public class TextValue extends AbstractConfig {
	/**
	 * the name of this object
	 */
	private String name;
	/**
	 * the text content of this object
	 */
	private TextBuffer buffer;
	/**
	 * the label of this object
	 */
	private String label;

	/**
	 * Default constructor
	 */
	public TextValue() {
		this("", "", "");
	}

	/**
	 * Constructs an instance of this class having the specified name and text and an empty label.
	 *
	 * @param name the name of this object
	 * @param source the initial text of this object
	 */
	public TextValue(String name, String source) {
		this(name, source, "");
	}

	/**
	 * Constructs an instance of this class having the specified name, text, and label.
	 *
	 * @param name the name of this object
	 * @param start the initial text of this object
	 * @param labelText the label for this object
	 */
	public TextValue(String name, String start, String labelText) {
		this.name = name;
		buffer = new TextBuffer();
		buffer.setEncoding("UTF8");
		buffer.append(start);
		label = labelText;
	}

	/**
	 * This constructor leaves the label null, unlike the others, which set it to the empty string.
	 */
	public TextValue(String name, byte[] bytes,
					 int offset) {
		this.name = name;
		buffer = new TextBuffer();
		buffer.setEncoding("UTF8");
		buffer.appendBytes(bytes, offset);
	}

	/**
	 * Gets the name of this object.
	 *
	 * @return the name of this object
	 */
	public String getName() {
		return name;
	}

	public String getText() {
		return buffer.asString();
	}

	public byte[] getBytes(int offset, int length) {
		// The buffer is read by start and end, so offset 2 with length 3 reads bytes 2 up to 5.
		return buffer.getBytes(offset, offset + length);
	}

	public int size() {
		// Length of the buffer, in its UTF-8 encoding.
		return buffer.length();
	}

	/**
	 * Gets the label for this object.
	 *
	 * @return the label for this object
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the name of this object.
	 *
	 * @param name the new name of this object
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void appendText(String text) {
		buffer.append(text);
	}

	/**
	 * Sets the label for this object.
	 *
	 * @param buf the new label of this object
	 */
	public void setLabel(String buf) {
		label = buf;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone is shallow, so the copy shares the same text buffer and appendText on one
		// shows in both.
		TextValue temp = (TextValue)super.clone();
		return temp;
	}
}
