package AlmeVio;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A statement prepared on the cache database: its @name markers became ? markers, whose names
 * are kept in order.
 */
class PreparedCommand {
    final PreparedStatement statement;
    final Vector<String> names;

    PreparedCommand(PreparedStatement statement, Vector<String> names) {
        this.statement = statement;
        this.names = names;
    }

    void close() throws SQLException {
        statement.close();
    }
}
