package AlmeVio;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The java.sql.ResultSet the driver hands out: a forward-only, read-only view of a cursor
 * (an AbstractResultSet) whose values are converted to the type each getter asks for.
 */
public class QueryResultSet implements ResultSet {
    private final SqlConnection connection;
    private final Statement statement;
    private AbstractResultSet cursor;
    private boolean wasNull;
    private boolean closed;
    private int fetchSize;

    public QueryResultSet(SqlConnection connection, Statement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    /**
     * Sets the cursor this result set reads, once its columns are known.
     */
    void setCursor(AbstractResultSet cursor) {
        this.cursor = cursor;
        cursor.prepareConverters();
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("The driver's result sets are forward-only and read-only.");
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed.");
        }
    }

    private Object value(int column, int sqlType) throws SQLException {
        checkOpen();
        if (column < 1 || column > cursor.columns.length) {
            throw new SQLException("There is no column " + column + " in the result.");
        }
        try {
            Object value = sqlType == Types.NULL ? cursor.getObject(column - 1) : cursor.getConverted(column - 1, sqlType);
            wasNull = value == null;
            return value;
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
    }

    public boolean next() throws SQLException {
        checkOpen();
        try {
            return cursor.next();
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
    }

    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            try {
                cursor.clear();
            } catch (Exception e) {
                throw SqlExceptions.wrap(e);
            }
        }
    }

    public boolean isClosed() { return closed; }
    public boolean wasNull() { return wasNull; }

    /**
     * The position (from 1) of the column with that label, ignoring case.
     */
    public int findColumn(String label) throws SQLException {
        checkOpen();
        for (int i = 0; i < cursor.columns.length; i++) {
            if (cursor.columns[i].getLabel().equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw new SQLException("There is no column '" + label + "' in the result.");
    }

    public Object getObject(int column) throws SQLException { return value(column, Types.NULL); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }

    public String getString(int column) throws SQLException {
        Object value = value(column, Types.NULL);
        return value == null ? null : value.toString();
    }

    public String getString(String label) throws SQLException { return getString(findColumn(label)); }

    public boolean getBoolean(int column) throws SQLException {
        Object value = value(column, Types.BOOLEAN);
        return value != null && (Boolean) value;
    }

    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }

    private Number number(int column, int sqlType) throws SQLException {
        Object value = value(column, sqlType);
        return value == null ? Integer.valueOf(0) : (Number) value;
    }

    public byte getByte(int column) throws SQLException { return number(column, Types.INTEGER).byteValue(); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(int column) throws SQLException { return number(column, Types.INTEGER).shortValue(); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(int column) throws SQLException { return number(column, Types.INTEGER).intValue(); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(int column) throws SQLException { return number(column, Types.BIGINT).longValue(); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(int column) throws SQLException { return number(column, Types.DOUBLE).floatValue(); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(int column) throws SQLException { return number(column, Types.DOUBLE).doubleValue(); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(int column) throws SQLException { return (BigDecimal) value(column, Types.DECIMAL); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public byte[] getBytes(int column) throws SQLException { return (byte[]) value(column, Types.VARBINARY); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(int column) throws SQLException { return (Date) value(column, Types.DATE); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(int column) throws SQLException { return (Time) value(column, Types.TIME); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(int column) throws SQLException { return (Timestamp) value(column, Types.TIMESTAMP); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new ResultSetMetadataImpl(connection, cursor.columns, null);
    }

    public Statement getStatement() { return statement; }
    public int getRow() throws SQLException {
        try {
            return cursor.getCursor() + 1;
        } catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }
    }
    public int getType() { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() { return CONCUR_READ_ONLY; }
    public int getHoldability() { return CLOSE_CURSORS_AT_COMMIT; }
    public int getFetchDirection() { return FETCH_FORWARD; }
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != FETCH_FORWARD) {
            throw unsupported();
        }
    }
    public int getFetchSize() { return fetchSize; }
    public void setFetchSize(int rows) { fetchSize = rows; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName());
    }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    public void updateBytes(int a0, byte[] a1) throws SQLException { throw unsupported(); }
    public void updateBytes(String a0, byte[] a1) throws SQLException { throw unsupported(); }
    public boolean last() throws SQLException { throw unsupported(); }
    public boolean first() throws SQLException { throw unsupported(); }
    public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw unsupported(); }
    public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw unsupported(); }
    public java.sql.Ref getRef(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Ref getRef(int a0) throws SQLException { throw unsupported(); }
    public boolean previous() throws SQLException { throw unsupported(); }
    public java.sql.Array getArray(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Array getArray(String a0) throws SQLException { throw unsupported(); }
    public boolean absolute(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw unsupported(); }
    public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw unsupported(); }
    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public void updateTime(int a0, java.sql.Time a1) throws SQLException { throw unsupported(); }
    public void updateTime(String a0, java.sql.Time a1) throws SQLException { throw unsupported(); }
    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException { throw unsupported(); }
    public java.net.URL getURL(int a0) throws SQLException { throw unsupported(); }
    public java.net.URL getURL(String a0) throws SQLException { throw unsupported(); }
    public boolean relative(int a0) throws SQLException { throw unsupported(); }
    public java.io.InputStream getAsciiStream(String a0) throws SQLException { throw unsupported(); }
    public java.io.InputStream getAsciiStream(int a0) throws SQLException { throw unsupported(); }
    public java.io.InputStream getUnicodeStream(int a0) throws SQLException { throw unsupported(); }
    public java.io.InputStream getUnicodeStream(String a0) throws SQLException { throw unsupported(); }
    public java.io.InputStream getBinaryStream(String a0) throws SQLException { throw unsupported(); }
    public java.io.InputStream getBinaryStream(int a0) throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    public java.io.Reader getCharacterStream(int a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getCharacterStream(String a0) throws SQLException { throw unsupported(); }
    public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
    public boolean isAfterLast() throws SQLException { throw unsupported(); }
    public boolean isFirst() throws SQLException { throw unsupported(); }
    public boolean isLast() throws SQLException { throw unsupported(); }
    public void beforeFirst() throws SQLException { throw unsupported(); }
    public void afterLast() throws SQLException { throw unsupported(); }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public void updateNull(int a0) throws SQLException { throw unsupported(); }
    public void updateNull(String a0) throws SQLException { throw unsupported(); }
    public void updateBoolean(int a0, boolean a1) throws SQLException { throw unsupported(); }
    public void updateBoolean(String a0, boolean a1) throws SQLException { throw unsupported(); }
    public void updateByte(int a0, byte a1) throws SQLException { throw unsupported(); }
    public void updateByte(String a0, byte a1) throws SQLException { throw unsupported(); }
    public void updateShort(int a0, short a1) throws SQLException { throw unsupported(); }
    public void updateShort(String a0, short a1) throws SQLException { throw unsupported(); }
    public void updateInt(int a0, int a1) throws SQLException { throw unsupported(); }
    public void updateInt(String a0, int a1) throws SQLException { throw unsupported(); }
    public void updateLong(String a0, long a1) throws SQLException { throw unsupported(); }
    public void updateLong(int a0, long a1) throws SQLException { throw unsupported(); }
    public void updateFloat(int a0, float a1) throws SQLException { throw unsupported(); }
    public void updateFloat(String a0, float a1) throws SQLException { throw unsupported(); }
    public void updateDouble(int a0, double a1) throws SQLException { throw unsupported(); }
    public void updateDouble(String a0, double a1) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { throw unsupported(); }
    public void updateString(String a0, String a1) throws SQLException { throw unsupported(); }
    public void updateString(int a0, String a1) throws SQLException { throw unsupported(); }
    public void updateDate(String a0, java.sql.Date a1) throws SQLException { throw unsupported(); }
    public void updateDate(int a0, java.sql.Date a1) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw unsupported(); }
    public void updateObject(String a0, Object a1, int a2) throws SQLException { throw unsupported(); }
    public void updateObject(int a0, Object a1) throws SQLException { throw unsupported(); }
    public void updateObject(int a0, Object a1, int a2) throws SQLException { throw unsupported(); }
    public void updateObject(String a0, Object a1) throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public java.sql.Blob getBlob(String a0) throws SQLException { throw unsupported(); }
    public java.sql.Blob getBlob(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Clob getClob(int a0) throws SQLException { throw unsupported(); }
    public java.sql.Clob getClob(String a0) throws SQLException { throw unsupported(); }
    public void updateRef(int a0, java.sql.Ref a1) throws SQLException { throw unsupported(); }
    public void updateRef(String a0, java.sql.Ref a1) throws SQLException { throw unsupported(); }
    public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { throw unsupported(); }
    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw unsupported(); }
    public void updateBlob(String a0, java.sql.Blob a1) throws SQLException { throw unsupported(); }
    public void updateBlob(int a0, java.sql.Blob a1) throws SQLException { throw unsupported(); }
    public void updateClob(String a0, java.sql.Clob a1) throws SQLException { throw unsupported(); }
    public void updateClob(int a0, java.sql.Clob a1) throws SQLException { throw unsupported(); }
    public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateClob(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateClob(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateArray(int a0, java.sql.Array a1) throws SQLException { throw unsupported(); }
    public void updateArray(String a0, java.sql.Array a1) throws SQLException { throw unsupported(); }
    public java.sql.RowId getRowId(String a0) throws SQLException { throw unsupported(); }
    public java.sql.RowId getRowId(int a0) throws SQLException { throw unsupported(); }
    public void updateRowId(int a0, java.sql.RowId a1) throws SQLException { throw unsupported(); }
    public void updateRowId(String a0, java.sql.RowId a1) throws SQLException { throw unsupported(); }
    public void updateNString(String a0, String a1) throws SQLException { throw unsupported(); }
    public void updateNString(int a0, String a1) throws SQLException { throw unsupported(); }
    public void updateNClob(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateNClob(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateNClob(int a0, java.sql.NClob a1) throws SQLException { throw unsupported(); }
    public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateNClob(String a0, java.sql.NClob a1) throws SQLException { throw unsupported(); }
    public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public java.sql.NClob getNClob(int a0) throws SQLException { throw unsupported(); }
    public java.sql.NClob getNClob(String a0) throws SQLException { throw unsupported(); }
    public java.sql.SQLXML getSQLXML(String a0) throws SQLException { throw unsupported(); }
    public java.sql.SQLXML getSQLXML(int a0) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { throw unsupported(); }
    public String getNString(String a0) throws SQLException { throw unsupported(); }
    public String getNString(int a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getNCharacterStream(int a0) throws SQLException { throw unsupported(); }
    public java.io.Reader getNCharacterStream(String a0) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw unsupported(); }
}
