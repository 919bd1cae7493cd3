package AlmeVio;

/**
 * Row and attribute access for a running command; the write, buffer and query families differ only
 * in how much action or filter data they take.
 */
public abstract interface RequestContext extends InputRecord
{

	public abstract DatabaseObject getCurrentRow();

	/**
	 * Commands such as DescribeGlobalCommand read the parsed row here inside collectRowErrors.
	 */
	public abstract DatabaseObject getInputRow();

	public abstract DatabaseObject getOutputRow();

	/**
	 * Callers such as UpdateRowOperation test for a count below 1 to treat an attribute as absent.
	 */
	public abstract int getAttributeCount(String p_strAttribute) throws ApiException;

	public abstract <T> T getAttribute(String p_strAttribute) throws ApiException;

	/**
	 * Index-based access for attributes that hold several values; getAttributeCount gives the
	 * bound.
	 */
	public abstract String getAttributeAt(String p_strAttribute, int p_nPosition)
			throws ApiException;

	public abstract void setAttribute(String p_strAttribute, Object p_strValue) throws ApiException;

	public abstract void setAttributeAt(String p_strAttribute, String p_strColumnName, int p_nPosition)
			throws ApiException;

	public abstract void removeAttribute(String p_strAttribute) throws ApiException;

	public abstract DatabaseObject createRow();

	/**
	 * Commits the current input row to the output; rows not accepted are dropped.
	 */
	public abstract void acceptRow() throws ApiException;

	public abstract void defineTable(String p_strTableName, String p_strColumnList) throws ApiException;

	public abstract String getColumnText(String p_strColumn) throws ApiException;

	public abstract void writeTable(String p_strTableName) throws ApiException;

	public abstract void writeColumns(String p_strTableName, DatabaseObject p_oColumns) throws ApiException;

	public abstract void writeWithAction(String p_strTableName, DatabaseObject p_oColumns, ReportAction p_oOp)
			throws ApiException;

	public abstract void writeWhere(String p_strTableName, DatabaseObject p_oColumns, ReportAction p_oOp, DatabaseObject p_oWhereFields)
			throws ApiException;

	public abstract void writeWhereAllowNull(String p_strTableName, DatabaseObject p_oColumns, ReportAction p_oOp, DatabaseObject p_oWhereFields, DatabaseObject p_oAllowNULLFields)
			throws ApiException;

	/**
	 * The buffer variants take the same arguments as the write variants.
	 */
	public abstract void bufferTable(String p_strTableName) throws ApiException;

	public abstract void bufferColumns(String p_strTableName, DatabaseObject p_oColumns) throws ApiException;

	public abstract void bufferWithAction(String p_strTableName, DatabaseObject p_oColumns, ReportAction p_oOp)
			throws ApiException;

	public abstract void bufferWhere(String p_strTableName, DatabaseObject p_oColumns, ReportAction p_oOp, DatabaseObject p_oWhereFields)
			throws ApiException;

	public abstract void bufferWhereAllowNull(String p_strTableName, DatabaseObject p_oColumns, ReportAction p_oOp, DatabaseObject p_oWhereFields, DatabaseObject p_oAllowNULLFields)
			throws ApiException;

	public abstract DatabaseObject[] selectRows(String p_strTableName, DatabaseObject p_oWhereFields) throws ApiException;

	public abstract DatabaseObject[] queryRows(String p_strQuery, DatabaseObject p_oFields, DatabaseObject p_oWhereFields)
			throws ApiException;

	public abstract Object getAttributeObject(String attributeName);

	/**
	 * The schema variants take a SchemaCreator2 in place of a table name.
	 */
	public abstract void writeSchema(SchemaCreator2 schemaCreator)
			throws ApiException;

	public abstract void writeSchemaColumns(SchemaCreator2 schemaCreator, DatabaseObject p_oColumns) throws ApiException;

	public abstract void writeSchemaWithAction(SchemaCreator2 schemaCreator, DatabaseObject columnValues, ReportAction operation)
			throws ApiException;

	public abstract void writeSchemaWhere(SchemaCreator2 schemaCreator, DatabaseObject columnValues,
			ReportAction operation, DatabaseObject clause)
					throws ApiException;

	public abstract DatabaseObject[] selectSchemaRows(SchemaCreator2 schemaCreator, DatabaseObject p_oColumns) throws ApiException;

	public abstract DatabaseObject[] querySchemaRows(SchemaCreator2 schemaCreator, DatabaseObject p_oFields, DatabaseObject p_oWhereFields) throws ApiException;

	/**
	 * Returns a plain Object; callers cast it, as DeployMetadataCommand does with "connection".
	 */
	public abstract String getValue(String p_strTableName) throws ApiException;

	public abstract void setValue(String p_strAttribute, Object p_oElement) throws ApiException;

	/**
	 * Creates a bulk batch from a schema creator and a filter row.
	 */
	public abstract BulkBatch createBulkBatch(SchemaCreator2 p_oSchemaCreator, DatabaseObject p_oWhere) throws ApiException;

	public abstract BulkBatch createQueryBulkBatch(String p_strQueryJobId, DatabaseObject p_oWhere) throws ApiException;

	/**
	 * The value at a position (from 0) of an input that holds several values.
	 */
	public abstract String getValue(String name, int index);

	/**
	 * How many values an input holds; 0 when it is absent.
	 */
	public abstract int getCount(String name);

	/**
	 * Makes a row the current one, as a response parser does for each row it hands to a handler.
	 */
	public abstract void setCurrentRow(DatabaseObject row);

	/**
	 * Sets a column of the row being built; acceptRow then commits it.
	 */
	public default void putOutput(String name, String value) {
		getOutputRow().putValue(name, value);
	}

	public default void advance() throws ApiException {
		acceptRow();
	}

	public default void commit() throws ApiException {
		acceptRow();
	}
}
