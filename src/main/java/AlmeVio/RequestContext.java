package AlmeVio;

/**
 * Row and attribute access for a running command; the write, buffer and query families differ only
 * in how much action or filter data they take.
 */
public abstract interface RequestContext extends InputRecord, Executor, RecordCallbackContext
{
	/**
	 * NameMapper's names: a new row is a row, an option is an input of the op or else the
	 * connection property of that name, a variable is a column of the row being built.
	 */
	public default DatabaseObject newRow() {
		return createRow();
	}

	public default String getOption(String name) {
		String value = getValue(name);
		Object connection = getObject("connection");
		return value == null && connection instanceof ConnectionInfo ? ((ConnectionInfo) connection).getProperty(name) : value;
	}

	public default void setVariable(String name, String value) {
		putOutput(name, value);
	}

	public default void flushResults() throws ApiException {
		acceptRow();
	}

	/**
	 * Runs an op in a child context on a row of inputs and returns the rows it commits.
	 */
	public default DatabaseObject[] invoke(SchemaCreator2 operation, OutputRow params) throws ApiException {
		return runOperation(operation, params);
	}

	public default DatabaseObject[] fetchRows(SchemaCreator2 operation, OutputRow params) throws ApiException {
		return runOperation(operation, params);
	}

	/**
	 * Runs an op in a child context and hands each row it commits to the action, after making
	 * that row the current one here (SoqlQueryHandler.report commits it with commitRow).
	 */
	public default void invokeAndReport(SchemaCreator2 operation, OutputRow params, ReportAction action) throws ApiException {
		execute(operation, params, row -> {
			setCurrentRow((DatabaseObject) row);
			action.report((DatabaseObject) row);
		});
	}

	/**
	 * Runs an op whose rows go to a page iterator (or any other action) as they come.
	 */
	public default void executeBuffered(SchemaCreator2 operation, OutputRow params, ReportAction action) throws ApiException {
		execute(operation, params, action);
	}

	/**
	 * Starts an op in the background on a row of inputs; see BulkBatch.
	 */
	public default BulkBatch startBatch(SchemaCreator2 operation, DatabaseObject params) throws ApiException {
		return createBulkBatch(operation, params);
	}

	public default String getParam(String name) {
		return getValue(name);
	}

	public default InputRecord getConnectionSettings() {
		return getSettings();
	}

	public default void pushRow() throws ApiException {
		acceptRow();
	}

	/**
	 * Where an op marks its progress (a star per record read); the driver shows none.
	 */
	public default java.io.PrintWriter getProgressLog() {
		return new java.io.PrintWriter(java.io.Writer.nullWriter());
	}

	public default void commitRow() throws ApiException {
		acceptRow();
	}

	public default void nextRow() throws ApiException {
		acceptRow();
	}

	public default void setOutputValue(String name, String value) {
		putOutput(name, value);
	}

	public default void addField(String name, String value) {
		putOutput(name, value);
	}

	public default String getInputValue(String name) {
		return getValue(name);
	}

	public default DatabaseObject getOutput() {
		return getOutputRow();
	}

	public default DatabaseObject getOutputObject() {
		return getOutputRow();
	}

	/**
	 * The inputs of the running op, as an HttpRequest reads its settings (timeout, sslcert, ...).
	 */
	public default InputRecord getSettings() {
		return this;
	}

	/**
	 * Other names the ops use: an input is a parameter or a setting, a new row is a record, the
	 * input row is the input, and committing the current row is writing or pushing it.
	 */
	public default String getParameter(String name) {
		return getValue(name);
	}

	public default String getParameter(String name, int index) {
		return getValue(name, index);
	}

	public default String getSetting(String name) {
		return getValue(name);
	}

	public default int getValueCount(String name) {
		return getCount(name);
	}

	public default DatabaseObject createRecord() {
		return createRow();
	}

	public default DatabaseObject newRecord() {
		return createRow();
	}

	public default DatabaseObject createInput() {
		return createRow();
	}

	/**
	 * Sets a column of the row being built (as AttachmentBatchUploader hands back its batch
	 * content); complete commits it.
	 */
	public default void setParameter(String name, String value) {
		putOutput(name, value);
	}

	public default void complete() throws ApiException {
		acceptRow();
	}

	public default DatabaseObject getInput() {
		return getInputRow();
	}

	public default void writeRow() throws ApiException {
		acceptRow();
	}

	public default void push() throws ApiException {
		acceptRow();
	}

	/**
	 * A notice about the work done (CreateSchema names the file it wrote); the driver shows none.
	 */
	public default void addInfo(String title, String text) {
	}

	/**
	 * Runs an operation whose rows become the rows this context commits (Executor.run).
	 */
	public default void execute(SchemaCreator2 operation, OutputRow inputs) throws ApiException {
		run(operation, inputs);
	}

	public default void put(String name, Object value) throws ApiException {
		setAttribute(name, value);
	}

	public default DatabaseObject createItem() {
		return createRow();
	}

	public default String getInput(String name) {
		return getValue(name);
	}

	public default void pushOutput() throws ApiException {
		acceptRow();
	}

	/**
	 * Gives a column of the row being built every value a field holds.
	 */
	public default void setField(String name, FieldValue value) {
		value.copyTo(getOutputRow(), name);
	}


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
