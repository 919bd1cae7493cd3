/*
 * Implements a data connection that forwards each call to one of two other connections held in
 * protected fields. A non-null handler selects the wrapped connection, and otherwise calls go to
 * the delegate. The choice is made again on every call, so changing handler redirects all later
 * calls. Only close ignores that switch and always reaches the delegate. This class never assigns
 * the fields, and initialize is left abstract for subclasses.
 */
package AlmeVio;

import java.lang.reflect.InvocationHandler;

public abstract class DelegatingWrapper implements DataConnection
{
	/**
	 * This is the target of close and getDelegate. It also receives every other call while handler
	 * is null.
	 */
	protected DataConnection delegate;
	/**
	 * This receives every call except close while handler is non-null. It must therefore be set
	 * whenever handler is, or those calls fail with NullPointerException.
	 */
	protected DataConnection wrapped;
	protected ConnectionInfo helper;
	/**
	 * This class only tests it against null; that test alone decides between wrapped and delegate.
	 */
	protected InvocationHandler handler;
	
	public abstract void initialize() throws Exception;
	
	/**
	 * Returns the delegate field even while calls are being routed to wrapped.
	 */
	@Override
	public DataConnection getDelegate() throws Exception
	{
		return delegate;
	}
	
	/**
	 * Every forwarding method below uses this same test. Because the route is picked per call,
	 * switching handler between calls, for example between beginTransaction and commit, sends the
	 * later calls to a different connection.
	 */
	@Override
	public int getTransactionIsolation() throws Exception
	{
		if (handler != null)
			return wrapped.getTransactionIsolation();
		else
			return delegate.getTransactionIsolation();
	}

	@Override
	public boolean getAutoCommit() throws Exception
	{
		if (handler != null)
			return wrapped.getAutoCommit();
		else
			return delegate.getAutoCommit();
	}

	@Override
	public Header[] getHeaders() throws Exception
	{
		if (handler != null)
			return wrapped.getHeaders();
		else
			return delegate.getHeaders();
	}

	@Override
	public SchemaInfo[] getSchemas(String pattern) throws Exception
	{
		if (handler != null)
			return wrapped.getSchemas(pattern);
		else
			return delegate.getSchemas(pattern);
	}

	@Override
	public TableMetadata[] getTables(String schema, String tablePattern, String tableName, String[] typeList) throws Exception
	{
		if (handler != null)
			return wrapped.getTables(schema, tablePattern, tableName, typeList);
		else
			return delegate.getTables(schema, tablePattern, tableName, typeList);
	}

	@Override
	public ColumnInfo[] getColumns(String schema, String tablePattern, String columnPattern) throws Exception
	{
		if (handler != null)
			return wrapped.getColumns(schema, tablePattern, columnPattern);
		else
			return delegate.getColumns(schema, tablePattern, columnPattern);
	}

	@Override
	public ColumnAttribute[] getColumnAttributes(String schema, String tablePattern, String columnPattern) throws Exception
	{
		if (handler != null)
			return wrapped.getColumnAttributes(schema, tablePattern, columnPattern);
		else
			return delegate.getColumnAttributes(schema, tablePattern, columnPattern);
	}

	@Override
	public ColumnPermission[] getColumnPermissions(String schema, String tablePattern, String columnPattern, int accessType) throws Exception
	{
		if (handler != null)
			return wrapped.getColumnPermissions(schema, tablePattern, columnPattern, accessType);
		else
			return delegate.getColumnPermissions(schema, tablePattern, columnPattern, accessType);
	}

	@Override
	public KeyRelation[] getKeyRelations(String schemaName, String primaryTable, String foreignTable) throws Exception
	{
		if (handler != null)
			return wrapped.getKeyRelations(schemaName, primaryTable, foreignTable);
		else
			return delegate.getKeyRelations(schemaName, primaryTable, foreignTable);
	}

	@Override
	public CrossReference[] getCrossReferences(String schemaName, String primaryTable, String foreignTable) throws Exception
	{
		if (handler != null)
			return wrapped.getCrossReferences(schemaName, primaryTable, foreignTable);
		else
			return delegate.getCrossReferences(schemaName, primaryTable, foreignTable);
	}

	@Override
	public ProcedureParameter[] getProcedureParameters(String schema, String procNamePattern, String parameterName) throws Exception
	{
		if (handler != null)
			return wrapped.getProcedureParameters(schema, procNamePattern, parameterName);
		else
			return delegate.getProcedureParameters(schema, procNamePattern, parameterName);
	}

	/**
	 * The query reaches exactly one connection, so a statement prepared here belongs to whichever
	 * connection handler selected at this moment.
	 */
	@Override
	public PreparedQuery prepare(QueryItem query) throws Exception
	{
		if (handler != null)
			return wrapped.prepare(query);
		else
			return delegate.prepare(query);
	}

	@Override
	public QueryResult execute(PreparedQuery delegatingStatement) throws Exception
	{
		if (handler != null)
			return wrapped.execute(delegatingStatement);
		else
			return delegate.execute(delegatingStatement);
	}

	/**
	 * The statement, parameter list and batch size pass through unchanged; the reader comes
	 * straight from the chosen connection.
	 */
	@Override
	public ResultSetReader2 executeBatch(PreparedQuery delegatingStatement, ObjectList params, int batchSize) throws Exception
	{
		if (handler != null)
			return wrapped.executeBatch(delegatingStatement, params, batchSize);
		else
			return delegate.executeBatch(delegatingStatement, params, batchSize);
	}

	/**
	 * Commit and rollback go to wrapped when handler is set, so they end the transaction held on
	 * that connection rather than on the delegate.
	 */
	@Override
	public void commit() throws Exception
	{
		if (handler != null)
			wrapped.commit();
		else
			delegate.commit();
	}

	@Override
	public void rollback() throws Exception
	{
		if (handler != null)
			wrapped.rollback();
		else
			delegate.rollback();
	}

	/**
	 * Unlike the other methods, this one never checks handler, so with handler set the wrapped
	 * connection is not closed through this call.
	 */
	@Override
	public void close() throws Exception
	{
		delegate.close();
	}
	
	@Override
	public void open() throws Exception
	{
		if (handler != null)
			wrapped.open();
		else
			delegate.open();
	}

	/**
	 * Auto-commit and isolation settings are applied only to the selected connection; the other
	 * one keeps its own settings.
	 */
	@Override
	public void setAutoCommit(boolean enabled) throws Exception
	{
		if (handler != null)
			wrapped.setAutoCommit(enabled);
		else
			delegate.setAutoCommit(enabled);
	}

	@Override
	public void beginTransaction() throws Exception
	{
		if (handler != null)
			wrapped.beginTransaction();
		else
			delegate.beginTransaction();
	}

	@Override
	public void endTransaction() throws Exception
	{
		if (handler != null)
			wrapped.endTransaction();
		else
			delegate.endTransaction();
	}

	@Override
	public void reset() throws Exception
	{
		if (handler != null)
			wrapped.reset();
		else
			delegate.reset();
	}

	@Override
	public void setTransactionIsolation(int option) throws Exception
	{
		if (handler != null)
			wrapped.setTransactionIsolation(option);
		else
			delegate.setTransactionIsolation(option);
	}

	/**
	 * The statement is closed on the connection chosen now, which matches the one used by prepare
	 * only while handler keeps the same nullness.
	 */
	@Override
	public void closeStatement(PreparedQuery delegatingStatement) throws Exception
	{
		if (handler != null)
			wrapped.closeStatement(delegatingStatement);
		else
			delegate.closeStatement(delegatingStatement);
	}
}
