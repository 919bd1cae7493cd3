package AlmeVio;

/**
 * Status table handler for replication records. COLUMNS defines the schema, and COLUMN_n indexes
 * both COLUMNS and StatusRecord.values.
 */
class ReplicationStatusTable extends StatusTableHandler {
	/**
	 * Constants that provide the index for the individual included fields of the table.
	 */
	private static final int COLUMN_0 = 0;
	/**
	 * COLUMN_n is the (n+1)th entry of COLUMNS, whose first ColumnInfo argument is n+1. Reordering
	 * COLUMNS means updating these constants and getFieldValue.
	 */
	private static final int COLUMN_1 = 1;
	private static final int COLUMN_2 = 2;
	private static final int COLUMN_3 = 3;
	private static final int COLUMN_4 = 4;
	private static final int COLUMN_5 = 5;
	private static final int COLUMN_6 = 6;
	private static final int COLUMN_7 = 7;
	private static final int COLUMN_8 = 8;
	private static final int COLUMN_9 = 9;
	private static final int COLUMN_10 = 10;

	/**
	 * Field information used to define the schema on the Store.
	 */
	protected static ColumnInfo[] COLUMNS = { new ColumnInfo(1, "", "", "", "",
			"_id", null, 12, 255, -1, -1, false, false, false, true, true,
			false, false, null, null, null), new ColumnInfo(2, "", "", "", "",
			"ReplicateId", null, 12, 255, -1, -1, false, false, false, true,
			true, false, false, null, null, null), new ColumnInfo(3, "", "",
			"", "", "Source", null, 12, 4000, -1, -1, false, false, false,
			true, true, false, false, null, null, null), new ColumnInfo(4, "",
			"", "", "", "Destination", null, 12, 4000, -1, -1, false, false,
			false, true, true, false, false, null, null, null), new ColumnInfo(
			5, "", "", "", "", "Query", null, 12, 4000, -1, -1, false, false,
			false, true, true, false, false, null, null, null), new ColumnInfo(
			6, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false,
			false, false, true, true, false, false, null, null, null),
			new ColumnInfo(7, "", "", "", "", "LastRunTime", null, 93, 20, -1,
					-1, false, false, false, true, true, false, false, null,
					null, null), new ColumnInfo(8, "", "", "", "", "Status",
					null, 12, 1, -1, -1, false, false, false, true, true,
					false, false, null, null, null), new ColumnInfo(9, "", "",
					"", "", "Info", null, 12, 4000, -1, -1, false, false,
					false, true, true, false, false, null, null, null),
			new ColumnInfo(10, "", "", "", "", "AffectedRows", null, 4, 11, 10,
					0, false, false, false, true, true, false, false, null,
					null, null), new ColumnInfo(11, "", "", "", "", "Other",
					null, 12, 4000, -1, -1, false, false, false, true, true,
					false, false, null, null, null) };

	/**
	 * Stored member variables.
	 */
	private ConnectionConfig config;
	/**
	 * Only create() fills these fields; an instance made with the public constructor has them all
	 * null.
	 */
	private StatementExecutor executor;
	private TableInfo tableInfo;
	private TableRef tableRef;

	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------

	/**
	 * Constructor for the handler.
	 */
	public ReplicationStatusTable() {
		super();
	}

	// ---------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------

	/**
	 * Returns true if this is the handler of the latest status table version.
	 */
	public boolean isLatestVersion() {
		// This also returns true when the latest handler is a subclass, because the check uses
		// instanceof.
		if (SyncStatusManager.latestVersionHandler() instanceof ReplicationStatusTable) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the given column info array matches the described version of the Database being handled.
	 * 
	 * @param ciaToMatch
	 *            The info for the Database table.
	 * @return Return true if the information matches exactly the Database.
	 */
	public boolean matches(ColumnInfo[] ciaToMatch) {
		return columnsMatch(ReplicationStatusTable.COLUMNS, ciaToMatch);
	}

	/**
	 * Give the Status Table Handler the information it needs to access the status table in the cache.
	 */
	public StatusTableHandler create(ConnectionConfig config, StatementExecutor executor,
			TableRef tableRef, TableInfo tableInfo) {
		// A new configured instance is returned and this object is left unchanged.
		ReplicationStatusTable oTable = new ReplicationStatusTable();
		oTable.config = config;
		oTable.executor = executor;
		oTable.tableRef = tableRef;
		oTable.tableInfo = tableInfo;
		return oTable;
	}

	/**
	 * Creates the status table.
	 */
	public void createTable() throws Exception {
		ColumnList columns = new ColumnList();
		for (int i = 0; i < ReplicationStatusTable.COLUMNS.length; i++) {
			columns
					.add(SchemaUtils
							.toColumnDefinition(ReplicationStatusTable.COLUMNS[i]));
		}
		CreateTableStatement oCreate = new CreateTableStatement(null);
		oCreate.setColumns(columns);
		oCreate.setTable(tableRef);

		// The CREATE TABLE text is always built with the Sqlite dialect.
		String sSql = SqlBuilder.forDialect("Sqlite").build(
				oCreate);
		PreparedCommand oStmt = null;
		CommandResult oNet = null;
		try {
			// Create the table.
			oStmt = executor.prepare(new QueryItem(SelectStatement
					.parse(sSql), 1));
			oNet = executor.execute(oStmt, null, 0);
		} finally {
			// The result is closed before the statement, and close failures are swallowed so they
			// cannot replace an exception from the try block.
			if (oNet != null) {
				try {
					oNet.close();
				} catch (Exception e) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Drops the status table.
	 */
	public void dropTable() throws Exception {
		SchemaUtils
				.dropTable(executor, tableRef, false);
	}

	/**
	 * Reads the status record of the given context, or null if there is none.
	 */
	public StatusRecord getRecord(SyncContext oContext,
			String sql120AltId, String sAltIdValue) throws Exception {
		Object[] oResults = null;
		ObjectList vParams = null;

		// Build the local base table select statement.
        String sSql = PlatformUtils
                .format("SELECT {0} FROM {1} WHERE {2} = @p1",
                        new String[] {
                                columnNames(ReplicationStatusTable.COLUMNS),
                                tableRef.i(), tableInfo.keyColumn});

		// Get the replicate id for this context.
		String sReplicateId = ReplicateIds.getReplicateId(oContext);
		// The alternate id combines the replicate id with the alternate id column and value.
		String sAltId = ReplicateIds.combineId(sReplicateId, sql120AltId, sAltIdValue);
		// Add the cache identity condition to the params.
		vParams = new ObjectList();
		// @p1 binds the replicate id when the key column is ReplicateId (any case) and the
		// combined alternate id otherwise.
		if (PlatformUtils.equalsIgnoreCase(tableInfo.keyColumn, "ReplicateId")) {
			vParams.add(new ColumnValue("@p1", 12, sReplicateId));
		} else {
			vParams.add(new ColumnValue("@p1", 12, sAltId));
		}

		// Execute the query to the Database
		oResults = queryRow(executor, sSql, vParams);
		// No matching row gives null.
		if (oResults != null) {
			StatusRecord oMyRec = new StatusRecord(
					ReplicationStatusTable.COLUMNS, oResults);
			// The record keeps this handler and the context, so later operations on it reach the
			// same table.
			oMyRec.setHandler(this);
			oMyRec.setContext(oContext);
			return oMyRec;
		}
		return null;

	}

	/**
	 * Inserts the given record into the status table.
	 */
	public void insertRecord(StatusRecord oRecord) throws Exception {
		// Build the column list and param vector.
		ColumnList columns = new ColumnList();
		ObjectList oParams = new ObjectList();
		// pCount is always i + 1, so the 11 columns bind @p1 through @p11. The SQL placeholders
		// carry "@", but the parameter names do not.
		for (int i = 0, pCount = 1, c = ReplicationStatusTable.COLUMNS.length; i < c; i++, pCount++) {
			ColumnInfo ciTemp = ReplicationStatusTable.COLUMNS[i];
			columns.add(new ColumnRef2(ciTemp.getName(),
					new ConstantValue("@p" + pCount)));
			oParams.add(new ColumnValue("p" + pCount, ciTemp
					.getType(), oRecord.getValue(ciTemp.getName())));
		}

		// Build variable for all params.
		String sSql = "";
		PreparedCommand oStmt = null;
		CommandResult oNet = null;

		// Build the insert command to modify the record.
		try {
			SqlBuilder sqlStmtBuilder = SqlBuilder.newInstance();

			// Named style makes the placeholders bind by name, not by position.
			sqlStmtBuilder.setParameterStyle(ParameterStyle.NAMED);

			InsertStatement oInsert = new InsertStatement(null);
			oInsert.setTable(tableRef);
			oInsert.setColumns(columns);

			sSql = sqlStmtBuilder.build(oInsert);

			// Run the insert statement.
			oStmt = executor.prepare(new QueryItem(SelectStatement
					.parse(sSql), 1));
			oNet = executor.execute(oStmt, oParams, 0);
		} finally {
			// Cleanup items.
			if (oNet != null) {
				try {
					oNet.close();
				} catch (Exception e) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Updates the given record in the status table.
	 */
	public void updateRecord(StatusRecord oRecord) throws Exception {
		// Build the column list and param vector.
		ColumnList columns = new ColumnList();
		ObjectList oParams = new ObjectList();
		// Every column is written, including the key columns.
		for (int i = 0, pCount = 1, c = ReplicationStatusTable.COLUMNS.length; i < c; i++, pCount++) {
			ColumnInfo ciTemp = ReplicationStatusTable.COLUMNS[i];
			columns.add(new ColumnRef2(ciTemp.getName(),
					new ConstantValue("@p" + pCount)));
			oParams.add(new ColumnValue("p" + pCount, ciTemp
					.getType(), oRecord.getValue(ciTemp.getName())));
		}

		// Build a where criteria object for the Replicate Id.
		Object oWhere = null;
		ComparisonCriteria cc;

		ColumnInfo ciTemp = null;
		if (PlatformUtils.equalsIgnoreCase(tableInfo.keyColumn,
				"ReplicateId")) {
			// oParams.size() is 11 here, so the WHERE placeholder is @p12. It matches ReplicateId
			// (COLUMN_1) when that is the key column, and _id (COLUMN_0) otherwise.
			ciTemp = ReplicationStatusTable.COLUMNS[COLUMN_1];
			cc = new ComparisonCriteria(new ColumnRef2(
					ciTemp.getName()), CompareOp.EQUAL,
					new ConstantValue("@p" + (oParams.size() + 1)));
			// size() is still 11 before this add, so the parameter name "p12" agrees with the
			// placeholder above.
			oParams.add(new ColumnValue("p" + (oParams.size() + 1),
					ciTemp.getType(), oRecord.getValue(ciTemp.getName())));
		} else {
			ciTemp = ReplicationStatusTable.COLUMNS[COLUMN_0];
			cc = new ComparisonCriteria(new ColumnRef2(
					ciTemp.getName()), CompareOp.EQUAL,
					new ConstantValue("@p" + (oParams.size() + 1)));
			oParams.add(new ColumnValue("p" + (oParams.size() + 1),
					ciTemp.getType(), oRecord.getValue(ciTemp.getName())));
		}

		// Build variable for all params.
		String sSql = "";
		PreparedCommand oStmt = null;
		CommandResult oNet = null;

		try {
			// Build sql statement
			SqlBuilder sqlStmtBuilder = SqlBuilder.newInstance();

			sqlStmtBuilder.setParameterStyle(ParameterStyle.NAMED);

			UpdateStatement oUpdate = new UpdateStatement(null);
			oUpdate.setTable(tableRef);
			oUpdate.setColumns(columns);
			oUpdate.setWhere(cc);

			sSql = sqlStmtBuilder.build(oUpdate);

			// Run the update statement.
			oStmt = executor.prepare(new QueryItem(SelectStatement
					.parse(sSql), 1));
			oNet = executor.execute(oStmt, oParams, 0);
		} finally {
			// Cleanup items.
			if (oNet != null) {
				try {
					oNet.close();
				} catch (Exception e) {
				}
			}
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the value of the named status table field of the given record.
	 */
	public Object getFieldValue(String sColumn, StatusRecord oRecord)
			throws Exception {
		// Names match case-sensitively, and any name outside COLUMNS throws. Each index relies on
		// values being in COLUMNS order.
		if (sColumn.equals("_id")) {
			return oRecord.values[COLUMN_0];
		} else if (sColumn.equals("ReplicateId")) {
			return oRecord.values[COLUMN_1];
		} else if (sColumn.equals("Source")) {
			return oRecord.values[COLUMN_2];
		} else if (sColumn.equals("Destination")) {
			return oRecord.values[COLUMN_3];
		} else if (sColumn.equals("Query")) {
			return oRecord.values[COLUMN_4];
		} else if (sColumn.equals("LastModTime")) {
			return oRecord.values[COLUMN_5];
		} else if (sColumn.equals("LastRunTime")) {
			return oRecord.values[COLUMN_6];
		} else if (sColumn.equals("Status")) {
			return oRecord.values[COLUMN_7];
		} else if (sColumn.equals("Info")) {
			return oRecord.values[COLUMN_8];
		} else if (sColumn.equals("AffectedRows")) {
			return oRecord.values[COLUMN_9];
		} else if (sColumn.equals("Other")) {
			return oRecord.values[COLUMN_10];
		} else {
			throw new Exception("Unknown status table field.");
		}
	}
}
