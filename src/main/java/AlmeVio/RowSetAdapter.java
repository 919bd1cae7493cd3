package AlmeVio;

import java.util.Hashtable;

/**
 * Row set reader that takes its values from a {@link DataPage}
 */
class RowSetAdapter extends RowSetReader {
	/* The current source of values */
	private DataPage dataSource;
	/**
	 * Constructs an instance of this object.
	 *
	 * @param jdbcDriver The driver passed to the base reader
	 * @param verboseMode The logger passed to the base reader
	 * @param source The initial source of values
	 */
	public RowSetAdapter(SalesforceDriver jdbcDriver, LogWriter verboseMode,
						 DataPage source) {
		super(jdbcDriver, verboseMode);
		dataSource = source;
	}

	@Override
	public void fill(Hashtable<String, String> map) throws Exception {
		super.fill(map);
	}

	@Override
	public int getColumnCount() {
		// With no source set the reader reports no columns and null values instead of failing.
		return dataSource != null ? dataSource.getColumnCount() : 0;
	}

	@Override
	protected String getColumnValue(int index) throws Exception {
		// Values come from the current row of the source at the given column index.
		return dataSource != null ? dataSource.getValue(currentRow, index) : null;
	}

	/**
	 * Sets a new data source for this object and resets the position.
	 *
	 * @param source the new data source
	 */
	@Override
	void setSource(Object source) throws Exception {
		if(dataSource != null) {
		}
		// A new source always moves the position back to before the first row, so reading starts
		// again from row 0.
		dataSource = (DataPage)source;
		setPosition(-1);
	}
}
