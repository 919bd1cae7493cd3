package AlmeVio;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

/**
 * The driver's DatabaseMetaData: the product and driver come from SalesforceDriverInfo.
 */
public class SqlDatabaseMetaData implements DatabaseMetaData {
    private final SqlConnection connection;

    SqlDatabaseMetaData(SqlConnection connection) {
        this.connection = connection;
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("The driver does not give this information.");
    }

    /**
     * A result of the given columns ("NAME" text, "NAME:i" INTEGER, "NAME:s" SMALLINT) and rows.
     */
    private ResultSet result(String columns, Vector<Vector> rows) {
        String[] names = columns.split(",");
        ColumnInfo[] infos = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] spec = names[i].split(":");
            int type = spec.length == 1 ? Types.VARCHAR : spec[1].equals("i") ? Types.INTEGER : Types.SMALLINT;
            infos[i] = new ColumnInfo(spec[0], type, type == Types.VARCHAR ? 255 : 10);
        }
        QueryResultSet result = new QueryResultSet(connection, null);
        result.setCursor(new VectorResultSet(result, infos, rows));
        return result;
    }

    private static Vector<Object> row(Object... values) {
        return new Vector<Object>(Arrays.asList(values));
    }

    /**
     * Whether a catalog argument admits the driver's one catalog: null does, "" (no catalog) does not.
     */
    private static boolean catalog(String catalog) {
        return catalog == null || catalog.equalsIgnoreCase(DescribeHelper.CATALOG);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        try {
            for (TableMetadata t : catalog(catalog) ? connection.connector.getTables(schemaPattern, tablePattern, null, types) : new TableMetadata[0]) {
                rows.add(row(t.getCatalogName(), t.getSchemaName(), t.getTableName(), t.getTableType(), t.getRemarks(), null, null, null, null, null));
            }
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        try {
            String table = null;
            int position = 0;
            for (ColumnInfo c : catalog(catalog) ? connection.connector.getColumns(schemaPattern, tablePattern, columnPattern) : new ColumnInfo[0]) {
                position = c.getTableName().equals(table) ? position + 1 : 1;
                table = c.getTableName();
                rows.add(row(c.getCatalog(), c.getSchema(), table, c.getColumnName(), c.getType(),
                        TypeNames.getTypeName(c, connection.connector), c.getColumnSize(), null, c.getScale(), 10,
                        c.isNullable() ? columnNullable : columnNoNulls, c.getRemarks(), c.getDefaultValue() == null ? null : c.getDefaultValue().toString(),
                        null, null, c.getColumnSize(), position, c.isNullable() ? "YES" : "NO", null, null, null, null,
                        c.isAutoIncrement() ? "YES" : "NO", "NO"));
            }
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:i,"
                + "NUM_PREC_RADIX:i,NULLABLE:i,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,"
                + "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:s,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        try {
            short sequence = 0;
            for (ColumnInfo c : catalog(catalog) && table != null ? connection.connector.getColumns(schema, table, null) : new ColumnInfo[0]) {
                if (c.isKey() && c.getTableName().equalsIgnoreCase(table)) {
                    rows.add(row(c.getCatalog(), c.getSchema(), c.getTableName(), c.getColumnName(), ++sequence, "PK_" + c.getTableName()));
                }
            }
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:s,PK_NAME", rows);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        try {
            for (ProcedureParameter p : catalog(catalog) ? connection.connector.getProcedureParameters(schemaPattern, procedurePattern, null) : new ProcedureParameter[0]) {
                if (p.name == null) {
                    rows.add(row(DescribeHelper.CATALOG, DescribeHelper.CATALOG, p.procedure, null, null, null, p.description,
                            (short) procedureReturnsResult, p.procedure));
                }
            }
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE:s,SPECIFIC_NAME", rows);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        try {
            for (ProcedureParameter p : catalog(catalog) ? connection.connector.getProcedureParameters(schemaPattern, procedurePattern, columnPattern) : new ProcedureParameter[0]) {
                if (p.name != null) {
                    int type = TypeMapper.getTypeCode(p.type);
                    rows.add(row(DescribeHelper.CATALOG, DescribeHelper.CATALOG, p.procedure, p.name,
                            (short) ("input".equals(p.kind) ? procedureColumnIn : procedureColumnResult), type, TypeMapper.getTypeName(type),
                            null, null, null, (short) 10, (short) (p.required ? procedureNoNulls : procedureNullable), p.description,
                            p.defaultValue, null, null, null, p.position, p.required ? "NO" : "YES", p.procedure));
                }
            }
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:s,DATA_TYPE:i,TYPE_NAME,PRECISION:i,LENGTH:i,"
                + "SCALE:s,RADIX:s,NULLABLE:s,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,"
                + "IS_NULLABLE,SPECIFIC_NAME", rows);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        try {
            for (SchemaInfo s : catalog(catalog) ? connection.connector.getSchemas(schemaPattern) : new SchemaInfo[0]) {
                rows.add(row(s.schema, s.catalog));
            }
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
        return result("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    public ResultSet getCatalogs() throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        rows.add(row(DescribeHelper.CATALOG));
        return result("TABLE_CAT", rows);
    }

    public ResultSet getTableTypes() throws SQLException {
        Vector<Vector> rows = new Vector<Vector>();
        for (String type : new String[] { "TABLE", "VIEW", "SYSTEM TABLE" }) {
            rows.add(row(type));
        }
        return result("TABLE_TYPE", rows);
    }

    /**
     * Whether SalesforceDriverInfo lists the feature among the supported ones.
     */
    private static boolean feature(String name) {
        return SalesforceDriverInfo.getSupportedFeatures().contains(name + ",");
    }

    public Connection getConnection() { return connection; }
    public String getURL() { return null; }
    public String getUserName() throws SQLException { return connection.connector.getInfo().get("user"); }
    public String getDatabaseProductName() { return SalesforceDriverInfo.getInfo("Datasource"); }
    public String getDatabaseProductVersion() { return SalesforceDriverInfo.getInfo("Version"); }
    public String getDriverName() { return SalesforceDriverInfo.getInfo("Product"); }
    public String getDriverVersion() { return SalesforceDriverInfo.getInfo("Version"); }
    public int getDriverMajorVersion() { return new SalesforceDriver().getMajorVersion(); }
    public int getDriverMinorVersion() { return new SalesforceDriver().getMinorVersion(); }
    public int getDatabaseMajorVersion() { return getDriverMajorVersion(); }
    public int getDatabaseMinorVersion() { return getDriverMinorVersion(); }
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 2; }
    public String getIdentifierQuoteString() { return "\""; }
    public String getSearchStringEscape() { return "\\"; }
    public String getCatalogSeparator() { return "."; }
    public String getCatalogTerm() { return "catalog"; }
    public String getSchemaTerm() { return "schema"; }
    public String getProcedureTerm() { return "procedure"; }
    public boolean isReadOnly() { return false; }
    public boolean supportsTransactions() { return false; }
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
    public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName());
    }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    public java.sql.ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public boolean allProceduresAreCallable() { return false; }
    public boolean allTablesAreSelectable() { return false; }
    public boolean nullsAreSortedHigh() { return false; }
    public boolean nullsAreSortedLow() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesLowerCaseIdentifiers() { return false; }
    public boolean storesMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    public String getSQLKeywords() { return ""; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public String getExtraNameCharacters() { return ""; }
    public boolean supportsAlterTableWithAddColumn() { return false; }
    public boolean supportsAlterTableWithDropColumn() { return false; }
    public boolean supportsColumnAliasing() { return false; }
    public boolean nullPlusNonNullIsNull() { return false; }
    public boolean supportsConvert() { return false; }
    public boolean supportsConvert(int a0, int a1) { return false; }
    public boolean supportsTableCorrelationNames() { return false; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return false; }
    public boolean supportsOrderByUnrelated() { return false; }
    public boolean supportsGroupBy() { return feature("groupby"); }
    public boolean supportsGroupByUnrelated() { return false; }
    public boolean supportsGroupByBeyondSelect() { return false; }
    public boolean supportsLikeEscapeClause() { return feature("like"); }
    public boolean supportsMultipleResultSets() { return false; }
    public boolean supportsMultipleTransactions() { return false; }
    public boolean supportsNonNullableColumns() { return false; }
    public boolean supportsMinimumSQLGrammar() { return false; }
    public boolean supportsCoreSQLGrammar() { return false; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsANSI92EntryLevelSQL() { return false; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsIntegrityEnhancementFacility() { return false; }
    public boolean supportsOuterJoins() { return feature("outerjoins"); }
    public boolean supportsFullOuterJoins() { return false; }
    public boolean supportsLimitedOuterJoins() { return feature("outerjoins"); }
    public boolean isCatalogAtStart() { return false; }
    public boolean supportsSchemasInDataManipulation() { return false; }
    public boolean supportsSchemasInProcedureCalls() { return false; }
    public boolean supportsSchemasInTableDefinitions() { return false; }
    public boolean supportsSchemasInIndexDefinitions() { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
    public boolean supportsCatalogsInDataManipulation() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return false; }
    public boolean supportsCatalogsInTableDefinitions() { return false; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }
    public boolean supportsSelectForUpdate() { return false; }
    public boolean supportsStoredProcedures() { return false; }
    public boolean supportsSubqueriesInComparisons() { return feature("subqueries"); }
    public boolean supportsSubqueriesInExists() { return false; }
    public boolean supportsSubqueriesInIns() { return feature("subqueries"); }
    public boolean supportsSubqueriesInQuantifieds() { return false; }
    public boolean supportsCorrelatedSubqueries() { return false; }
    public boolean supportsUnion() { return false; }
    public boolean supportsUnionAll() { return false; }
    public boolean supportsOpenCursorsAcrossCommit() { return false; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return false; }
    public boolean supportsOpenStatementsAcrossRollback() { return false; }
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 0; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 0; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 0; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxSchemaNameLength() { return 0; }
    public int getMaxProcedureNameLength() { return 0; }
    public int getMaxCatalogNameLength() { return 0; }
    public int getMaxRowSize() { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 0; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 0; }
    public boolean supportsTransactionIsolationLevel(int a0) { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    public java.sql.ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getTypeInfo() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { throw unsupported(); }
    public boolean ownUpdatesAreVisible(int a0) { return false; }
    public boolean ownDeletesAreVisible(int a0) { return false; }
    public boolean ownInsertsAreVisible(int a0) { return false; }
    public boolean othersUpdatesAreVisible(int a0) { return false; }
    public boolean othersDeletesAreVisible(int a0) { return false; }
    public boolean othersInsertsAreVisible(int a0) { return false; }
    public boolean updatesAreDetected(int a0) { return false; }
    public boolean deletesAreDetected(int a0) { return false; }
    public boolean insertsAreDetected(int a0) { return false; }
    public boolean supportsBatchUpdates() { return feature("bulkinsert"); }
    public java.sql.ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { throw unsupported(); }
    public boolean supportsSavepoints() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsGetGeneratedKeys() { return feature("assignedid"); }
    public java.sql.ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public boolean supportsResultSetHoldability(int a0) { return false; }
    public int getResultSetHoldability() { return 0; }
    public int getSQLStateType() { return 0; }
    public boolean locatorsUpdateCopy() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public java.sql.ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public boolean generatedKeyAlwaysReturned() { return false; }
}
