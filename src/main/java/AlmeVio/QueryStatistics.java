/*
 * Mutable holder for one query's metrics: elapsed nanoseconds, minimum, maximum and total times,
 * row and error counts, and table, column, index, schema and catalog names held in StringHolder
 * fields. The constructor and reset set every number to zero and clear every name, so one instance
 * can be reused from query to query.
 */
package AlmeVio;

public class QueryStatistics implements Cloneable {
	private long elapsedNanos;
	/**
	 * Each name holder is created once per instance, and reset clears it instead of replacing it.
	 */
	private StringHolder tableName = new StringHolder();
	private StringHolder columnName = new StringHolder();
	private StringHolder indexName = new StringHolder();
	private StringHolder schemaName = new StringHolder();
	private StringHolder catalogName = new StringHolder();
	private long minTime;
	private int rowCount;
	private long maxTime;
	private int errorCount;
	private long totalTime;

	public QueryStatistics() {
		reset();
	}

	public void reset() {
		elapsedNanos = 0L;
		minTime = 0L;
		rowCount = 0;
		maxTime = 0L;
		errorCount = 0;
		totalTime = 0L;
		tableName.clear();
		columnName.clear();
		indexName.clear();
		schemaName.clear();
		catalogName.clear();
	}

	public long getElapsedNanos() {
		return elapsedNanos;
	}

	public void setElapsedNanos(long value) {
		elapsedNanos = value;
	}

	public String getTableName() {
		return tableName.get();
	}

	public void setTableName(String value) {
		tableName.set(value);
	}

	public String getColumnName() {
		return columnName.get();
	}

	public void setColumnName(String value) {
		columnName.set(value);
	}

	public String getIndexName() {
		return indexName.get();
	}

	public void setIndexName(String value) {
		indexName.set(value);
	}

	public String getSchemaName() {
		return schemaName.get();
	}

	public void setSchemaName(String value) {
		schemaName.set(value);
	}

	public String getCatalogName() {
		return catalogName.get();
	}

	public void setCatalogName(String value) {
		catalogName.set(value);
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long value) {
		minTime = value;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int value) {
		rowCount = value;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long value) {
		maxTime = value;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int value) {
		errorCount = value;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long value) {
		totalTime = value;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy refers to the same five StringHolder
	 * objects as the original. A name set, or a reset, through either object shows through the
	 * other, while the numeric fields stay independent.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
