package AlmeVio;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows a statement on the cache database returned; none for a statement that changed rows.
 */
class CommandResult implements ResultSetReader2 {
    private final ResultSet rows;

    CommandResult(ResultSet rows) {
        this.rows = rows;
    }

    public boolean next() throws SQLException {
        return rows != null && rows.next();
    }

    public Object getObject(int column) throws SQLException {
        return rows.getObject(column + 1);
    }

    Object[] getValues() throws SQLException {
        Object[] values = new Object[rows.getMetaData().getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = getObject(i);
        }
        return values;
    }

    void close() throws SQLException {
        if (rows != null) {
            rows.close();
        }
    }
}
