package AlmeVio;

import java.util.Vector;

/**
 * A named item of a script whose values are kept elsewhere (headers, settings): a row read and
 * written through getValue and setValue.
 */
abstract class AbstractStore implements ResultRow {
	protected String name;

	public abstract String getValue(String name, boolean retrieveHidden);

	/** The names that match the pattern ('*' and '?' wildcards). */
	public abstract Vector getNames(String pattern, boolean retrieveHidden);

	public abstract void setValue(String name, String value);

	public String getString(String name) {
		return getValue(name, false);
	}

	public void set(String name, Object value) {
		setValue(name, value == null ? null : value.toString());
	}

	public void addValue(String name, String value) {
		setValue(name, value);
	}
}
