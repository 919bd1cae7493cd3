package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class ConnectJobTest extends StandInJobs {

    @Test
    void sysConnectReturnsTheSuccessRow() throws SQLException {
        try (Connection conn = connect("")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM sys_connect");
            assertTrue(rs.next());
            assertEquals("true", rs.getString("success"));
            assertFalse(rs.next());
            assertTrue(conn.isValid(10));
        }
    }

    @Test
    void wrongPasswordCarriesTheLoginFault() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url("wrong", ""))) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM sys_connect"));
            assertTrue(e.getMessage().contains("INVALID_LOGIN"), e.getMessage());
            assertFalse(conn.isValid(10));
        }
    }
}
