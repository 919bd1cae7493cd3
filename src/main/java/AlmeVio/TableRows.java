package AlmeVio;

import java.util.Vector;

/**
 * The rows of a table shown in groups: a GroupRow heads each group, the other rows are its items.
 */
class TableRows {
	/** The heading row of a group. */
	static class GroupRow {
		final String name;

		GroupRow(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	private final Vector rows;

	public TableRows(Vector rows) {
		this.rows = rows;
	}

	public Object getRowAt(int index) {
		return rows.get(index);
	}
}
