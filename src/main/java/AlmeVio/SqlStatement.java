package AlmeVio;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The driver's Statement, PreparedStatement and CallableStatement. It parses each statement and
 * runs it on the connection's engine; the values set on a prepared statement are bound to its ?
 * markers in order.
 */
public class SqlStatement implements CallableStatement {
    private final SqlConnection connection;
    private final String sql;
    private final PreparedQuery parameters = new PreparedQuery(null);
    private QueryResultSet resultSet;
    private int updateCount = -1;
    private boolean closed;
    private int maxRows;
    private int fetchSize;
    private int queryTimeout;

    SqlStatement(SqlConnection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("The statement does not support this.");
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The statement is closed.");
        }
    }

    /**
     * Runs a statement with the bound values; true when it returned rows.
     */
    private boolean run(String text) throws SQLException {
        checkOpen();
        closeResult();
        try {
            PreparedQuery query = connection.connector.prepare(new QueryItem(SelectStatement.parse(text), 0));
            for (int i = 0; i < parameters.getParameters().size(); i++) {
                query.setParameter(i + 1, parameters.getParameters().get(i));
            }
            QueryResult result = connection.connector.execute(query);
            if (!result.hasRows()) {
                updateCount = result.getUpdateCount();
                return false;
            }
            resultSet = new QueryResultSet(connection, this);
            resultSet.setCursor(new VectorResultSet(resultSet, result.getColumns(), result.getRows()));
            return true;
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
    }

    private void closeResult() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
        }
        resultSet = null;
        updateCount = -1;
    }

    public boolean execute(String text) throws SQLException { return run(text); }

    public ResultSet executeQuery(String text) throws SQLException {
        if (!run(text)) {
            throw new SQLException("The statement returned no rows.");
        }
        return resultSet;
    }

    public int executeUpdate(String text) throws SQLException {
        if (run(text)) {
            throw new SQLException("The statement returned rows.");
        }
        return updateCount;
    }

    public boolean execute() throws SQLException { return execute(sql); }
    public ResultSet executeQuery() throws SQLException { return executeQuery(sql); }
    public int executeUpdate() throws SQLException { return executeUpdate(sql); }

    public ResultSet getResultSet() { return resultSet; }
    public int getUpdateCount() { return updateCount; }

    public boolean getMoreResults() throws SQLException {
        closeResult();
        return false;
    }

    public void close() throws SQLException {
        closeResult();
        closed = true;
    }

    public boolean isClosed() { return closed; }
    public Connection getConnection() { return connection; }
    public int getMaxRows() { return maxRows; }
    public void setMaxRows(int max) { maxRows = max; }
    public int getFetchSize() { return fetchSize; }
    public void setFetchSize(int rows) { fetchSize = rows; }
    public int getQueryTimeout() { return queryTimeout; }
    public void setQueryTimeout(int seconds) { queryTimeout = seconds; }
    public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
    public void setFetchDirection(int direction) { }
    public int getResultSetType() { return ResultSet.TYPE_FORWARD_ONLY; }
    public int getResultSetConcurrency() { return ResultSet.CONCUR_READ_ONLY; }
    public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public void setEscapeProcessing(boolean enable) { }
    public void setMaxFieldSize(int max) { }
    public int getMaxFieldSize() { return 0; }
    public void setPoolable(boolean poolable) { }
    public boolean isPoolable() { return false; }
    public void closeOnCompletion() { }
    public boolean isCloseOnCompletion() { return false; }
    public void cancel() throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName());
    }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    public void clearParameters() { parameters.clearParameters(); }
    public void setObject(int index, Object value) { parameters.setParameter(index, value); }
    public void setNull(int index, int sqlType) { setObject(index, null); }
    public void setString(int index, String value) { setObject(index, value); }
    public void setBoolean(int index, boolean value) { setObject(index, value); }
    public void setByte(int index, byte value) { setObject(index, (int) value); }
    public void setShort(int index, short value) { setObject(index, (int) value); }
    public void setInt(int index, int value) { setObject(index, value); }
    public void setLong(int index, long value) { setObject(index, value); }
    public void setFloat(int index, float value) { setObject(index, (double) value); }
    public void setDouble(int index, double value) { setObject(index, value); }
    public void setBigDecimal(int index, BigDecimal value) { setObject(index, value); }
    public void setDate(int index, Date value) { setObject(index, value); }
    public void setTime(int index, Time value) { setObject(index, value); }
    public void setTimestamp(int index, Timestamp value) { setObject(index, value); }
    public void setObject(int index, Object value, int sqlType) { setObject(index, value); }

    public boolean getBoolean(int a0) throws SQLException { throw unsupported(); }
    public boolean getBoolean(String a0) throws SQLException { throw unsupported(); }
    public byte getByte(String a0) throws SQLException { throw unsupported(); }
    public byte getByte(int a0) throws SQLException { throw unsupported(); }
    public short getShort(int a0) throws SQLException { throw unsupported(); }
    public short getShort(String a0) throws SQLException { throw unsupported(); }
    public int getInt(int a0) throws SQLException { throw unsupported(); }
    public int getInt(String a0) throws SQLException { throw unsupported(); }
    public long getLong(String a0) throws SQLException { throw unsupported(); }
    public long getLong(int a0) throws SQLException { throw unsupported(); }
    public float getFloat(String a0) throws SQLException { throw unsupported(); }
    public float getFloat(int a0) throws SQLException { throw unsupported(); }
    public double getDouble(int a0) throws SQLException { throw unsupported(); }
    public double getDouble(String a0) throws SQLException { throw unsupported(); }
    public byte[] getBytes(int a0) throws SQLException { throw unsupported(); }
    public byte[] getBytes(String a0) throws SQLException { throw unsupported(); }
    public void setBoolean(String a0, boolean a1) throws SQLException { throw unsupported(); }
    public void setByte(String a0, byte a1) throws SQLException { throw unsupported(); }
    public void setShort(String a0, short a1) throws SQLException { throw unsupported(); }
    public void setInt(String a0, int a1) throws SQLException { throw unsupported(); }
    public void setLong(String a0, long a1) throws SQLException { throw unsupported(); }
    public void setFloat(String a0, float a1) throws SQLException { throw unsupported(); }
    public void setDouble(String a0, double a1) throws SQLException { throw unsupported(); }
    public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw unsupported(); }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw unsupported(); }
    public Object getObject(int a0) throws SQLException { throw unsupported(); }
    public Object getObject(String a0) throws SQLException { throw unsupported(); }
    public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
    public java.sql.Ref getRef(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Ref getRef(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Array getArray(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Array getArray(String a0) throws SQLException { throw unsupported(); }
    public void setURL(String a0, java.net.URL a1) throws SQLException { throw unsupported(); }
    public java.sql.Timestamp getTimestamp(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Timestamp getTimestamp(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public String getString(int a0) throws SQLException { throw unsupported(); }
    public String getString(String a0) throws SQLException { throw unsupported(); }
    public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { throw unsupported(); }
    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw unsupported(); }
    public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Time getTime(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Time getTime(int a0) throws SQLException { throw unsupported(); }
    public void setTime(String a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException { throw unsupported(); }
    public void setTime(String a0, java.sql.Time a1) throws SQLException { throw unsupported(); }
    public void setDate(String a0, java.sql.Date a1) throws SQLException { throw unsupported(); }
    public void setDate(String a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException { throw unsupported(); }
    public java.sql.Date getDate(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Date getDate(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.net.URL getURL(int a0) throws SQLException { throw unsupported(); }
    public java.net.URL getURL(String a0) throws SQLException { throw unsupported(); }
    public void registerOutParameter(int a0, int a1, int a2) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a0, int a1) throws SQLException { throw unsupported(); }
    public void registerOutParameter(int a0, int a1, String a2) throws SQLException { throw unsupported(); }
    public void registerOutParameter(int a0, int a1) throws SQLException { throw unsupported(); }
    public boolean wasNull() throws SQLException { throw unsupported(); }
    public java.sql.Blob getBlob(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Blob getBlob(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Clob getClob(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Clob getClob(String a0) throws SQLException { throw unsupported(); }
    public void setNull(String a0, int a1, String a2) throws SQLException { throw unsupported(); }
    public void setNull(String a0, int a1) throws SQLException { throw unsupported(); }
    public void setBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { throw unsupported(); }
    public void setString(String a0, String a1) throws SQLException { throw unsupported(); }
    public void setBytes(String a0, byte[] a1) throws SQLException { throw unsupported(); }
    public void setTimestamp(String a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException { throw unsupported(); }
    public void setTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void setObject(String a0, Object a1) throws SQLException { throw unsupported(); }
    public void setObject(String a0, Object a1, int a2) throws SQLException { throw unsupported(); }
    public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { throw unsupported(); }
    public java.sql.RowId getRowId(int a0) throws SQLException { throw unsupported(); }
    public java.sql.RowId getRowId(String a0) throws SQLException { throw unsupported(); }
    public void setRowId(String a0, java.sql.RowId a1) throws SQLException { throw unsupported(); }
    public void setNString(String a0, String a1) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setNClob(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setNClob(String a0, java.sql.NClob a1) throws SQLException { throw unsupported(); }
    public void setNClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setClob(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setClob(String a0, java.sql.Clob a1) throws SQLException { throw unsupported(); }
    public void setBlob(String a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void setBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void setBlob(String a0, java.sql.Blob a1) throws SQLException { throw unsupported(); }
    public java.sql.NClob getNClob(String a0) throws SQLException { throw unsupported(); }
    public java.sql.NClob getNClob(int a0) throws SQLException { throw unsupported(); }
    public void setSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { throw unsupported(); }
    public java.sql.SQLXML getSQLXML(String a0) throws SQLException { throw unsupported(); }
    public java.sql.SQLXML getSQLXML(int a0) throws SQLException { throw unsupported(); }
    public String getNString(String a0) throws SQLException { throw unsupported(); }
    public String getNString(int a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getNCharacterStream(int a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getNCharacterStream(String a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getCharacterStream(String a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getCharacterStream(int a0) throws SQLException { throw unsupported(); }
    public void setURL(int a0, java.net.URL a1) throws SQLException { throw unsupported(); }
    public void setArray(int a0, java.sql.Array a1) throws SQLException { throw unsupported(); }
    public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException { throw unsupported(); }
    public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException { throw unsupported(); }
    public void setNull(int a0, int a1, String a2) throws SQLException { throw unsupported(); }
    public void setBytes(int a0, byte[] a1) throws SQLException { throw unsupported(); }
    public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setRowId(int a0, java.sql.RowId a1) throws SQLException { throw unsupported(); }
    public void setNString(int a0, String a1) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setNClob(int a0, java.sql.NClob a1) throws SQLException { throw unsupported(); }
    public void setNClob(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setClob(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void setClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void setClob(int a0, java.sql.Clob a1) throws SQLException { throw unsupported(); }
    public void setBlob(int a0, java.sql.Blob a1) throws SQLException { throw unsupported(); }
    public void setBlob(int a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void setBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void setSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { throw unsupported(); }
    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void addBatch() throws SQLException { throw unsupported(); }
    public void setRef(int a0, java.sql.Ref a1) throws SQLException { throw unsupported(); }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
    public boolean execute(String a0, int a1) throws SQLException { throw unsupported(); }
    public boolean execute(String a0, int[] a1) throws SQLException { throw unsupported(); }
    public boolean execute(String a0, String[] a1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String a0, int a1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String a0, int[] a1) throws SQLException { throw unsupported(); }
    public int executeUpdate(String a0, String[] a1) throws SQLException { throw unsupported(); }
    public void addBatch(String a0) throws SQLException { throw unsupported(); }
    public void setCursorName(String a0) throws SQLException { throw unsupported(); }
    public boolean getMoreResults(int a0) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public java.sql.ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
}
