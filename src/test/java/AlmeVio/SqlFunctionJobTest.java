package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * SQL functions SOQL can't run, computed by the driver on the rows the service returns.
 */
class SqlFunctionJobTest extends StandInJobs {

    @Test
    void selectListFunctionsAreComputedOnEachRow() throws Exception {
        Path log = Files.createTempFile("driver", ".log");
        try (Connection conn = connect("Logfile=" + log + ";Verbosity=3;")) {
            List<List<String>> rows = rows(conn.createStatement().executeQuery(
                    "SELECT LEFT(Name, 3), REVERSE(Name), QUARTER(CreatedDate), DATEADD('day', 1, CreatedDate) FROM Account ORDER BY Name"));
            assertEquals(6, rows.size(), rows.toString());
            assertEquals(List.of("Ced", "knaB radeC", "2023-09-30T00:00:00.000Z", "2023-07-21T08:15:00.000Z"), rows.get(2));
            assertTrue(Files.readString(log).contains("SELECT Name,CreatedDate FROM Account ORDER BY Name"), "the arguments are read");
            ResultSet rs = conn.createStatement().executeQuery("SELECT CURRENT_TIMESTAMP(), GETDATE() FROM Account LIMIT 1");
            assertTrue(rs.next());
            long now = System.currentTimeMillis();
            assertTrue(Math.abs(rs.getTimestamp(1).getTime() - now) < 60000 && Math.abs(rs.getTimestamp(2).getTime() - now) < 60000);
        } finally {
            Files.deleteIfExists(log);
        }
    }

    @Test
    void functionInWhereFiltersTheRows() throws SQLException {
        try (Connection conn = connect("")) {
            assertEquals(List.of(List.of("Bluewater Power"), List.of("Cedar Bank")), rows(conn.createStatement().executeQuery(
                    "SELECT Name FROM Account WHERE QUARTER(CreatedDate) > '2023-04' AND LEFT(Name, 1) < 'D' ORDER BY Name")));
        }
    }

    @Test
    void orderByFunctionDescendingIsSortedByTheDriver() throws SQLException {
        try (Connection conn = connect("")) {
            assertEquals(List.of(List.of("Acme Energy"), List.of("Evergreen Farms"), List.of("Bluewater Power"), List.of("Fjord Retail"),
                    List.of("Cedar Bank"), List.of("Delta Tech")),
                    rows(conn.createStatement().executeQuery("SELECT Name FROM Account ORDER BY REVERSE(Name) DESC")));
        }
    }

    @Test
    void negativeCountEndsInTheFunctionsOwnError() throws SQLException {
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT LEFT(Name, -1) FROM Account"));
            assertEquals("The count value requires a positive number.", e.getMessage());
        }
    }
}
