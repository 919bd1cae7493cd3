package AlmeVio;

/**
 * A header name and value; equal when both are.
 */
class HeaderField {
	private final String name;
	private final String value;

	public HeaderField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(Object other) {
		return other instanceof HeaderField && name.equals(((HeaderField) other).name)
				&& value.equals(((HeaderField) other).value);
	}

	public int hashCode() {
		return name.hashCode() * 31 + value.hashCode();
	}
}
