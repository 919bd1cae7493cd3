package AlmeVio;

import java.util.Hashtable;

/**
 * Reads a set of rows one position at a time; a subclass gives the columns of the row at
 * currentRow (-1 before the first row).
 */
abstract class RowSetReader {
	protected final SalesforceDriver driver;
	protected final LogWriter log;
	protected int currentRow = -1;

	RowSetReader(SalesforceDriver driver, LogWriter log) {
		this.driver = driver;
		this.log = log;
	}

	/**
	 * Puts the current row's values in the map under their column index ("0", "1", ...); a null
	 * value is left out.
	 */
	public void fill(Hashtable<String, String> map) throws Exception {
		for (int i = 0; i < getColumnCount(); i++) {
			String value = getColumnValue(i);
			if (value != null) {
				map.put(String.valueOf(i), value);
			}
		}
	}

	public abstract int getColumnCount();

	protected abstract String getColumnValue(int index) throws Exception;

	void setPosition(int row) {
		currentRow = row;
	}

	abstract void setSource(Object source) throws Exception;
}
