package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class TransportJobTest extends StandInJobs {

    static int count(Connection conn) throws SQLException {
        return rows(conn.createStatement().executeQuery("SELECT Id FROM Account")).size();
    }

    @Test
    void pooledConnectionsShareTheirLogin() throws SQLException {
        int before = standIn.getLogins();
        try (Connection first = connect("UseConnectionPooling=true")) {
            assertTrue(count(first) > 0);
        }
        try (Connection second = connect("UseConnectionPooling=true")) {
            assertTrue(count(second) > 0);
            assertEquals(before + 1, standIn.getLogins());
            try (Connection third = connect("UseConnectionPooling=true")) {
                assertTrue(count(third) > 0);
            }
        }
        assertEquals(before + 2, standIn.getLogins());
    }
}
