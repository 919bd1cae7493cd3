package AlmeVio;

import java.sql.SQLException;

/**
 * Turns the driver's errors into the SQLExceptions a JDBC caller receives.
 */
public class SqlExceptions {
    public static SQLException wrap(Exception e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        return new SQLException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }
}
