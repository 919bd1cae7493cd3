package AlmeVio;

import java.util.Vector;
import org.eclipse.jetty.http2.hpack.HpackContext;

/**
 * An HPACK header table (RFC 7541 section 2.3): indexes 1 to 61 are the static table, the dynamic
 * table follows, newest entry first. An entry's size is its name and value length plus 32; adding
 * past the maximum size drops the oldest entries.
 */
class HeaderTable {
	private static final int STATIC_COUNT = HpackContext.STATIC_TABLE.length - 1;
	private final Vector<HeaderField> dynamic = new Vector<HeaderField>();
	private int maxSize = 4096;

	public HeaderField get(int index) {
		if (index < 1 || index > STATIC_COUNT + dynamic.size()) {
			throw new DecodeException(9, "COMPRESSION_ERROR: The header table has no index " + index + ".");
		}
		if (index <= STATIC_COUNT) {
			String[] entry = HpackContext.STATIC_TABLE[index];
			return new HeaderField(entry[0], entry[1] == null ? "" : entry[1]);
		}
		return dynamic.get(index - STATIC_COUNT - 1);
	}

	/** The index of the name and value, or -1. */
	public int indexOf(HeaderField field) {
		for (int i = 1; i <= STATIC_COUNT + dynamic.size(); i++) {
			if (get(i).equals(field)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first entry of the name, or -1. */
	public int indexOfName(String name) {
		for (int i = 1; i <= STATIC_COUNT + dynamic.size(); i++) {
			if (get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public void add(String name, String value) {
		dynamic.add(0, new HeaderField(name, value));
		evict();
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		evict();
	}

	private void evict() {
		int size = 0;
		for (int i = 0; i < dynamic.size(); i++) {
			size += dynamic.get(i).getName().length() + dynamic.get(i).getValue().length() + 32;
			if (size > maxSize) {
				dynamic.setSize(i);
				return;
			}
		}
	}
}
