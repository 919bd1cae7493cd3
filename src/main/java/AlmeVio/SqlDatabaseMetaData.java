package AlmeVio;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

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
    public java.sql.ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getTables(String a0, String a1, String a2, String[] a3) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getSchemas(String a0, String a1) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getSchemas() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getCatalogs() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getTableTypes() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getColumns(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { throw unsupported(); }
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
