package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class LocalEvaluationJobTest extends StandInJobs {

    @Test
    void distinctKeepsOneRowOfEachValue() throws SQLException {
        try (Connection conn = connect("")) {
            List<List<String>> rows = rows(conn.createStatement().executeQuery("SELECT DISTINCT Industry FROM Account"));
            assertEquals(5, rows.size(), rows.toString());
            assertEquals(1, rows.stream().filter(r -> r.equals(List.of("Energy"))).count());
        }
    }

    @Test
    void offsetSkipsRowsBeforeTheLimit() throws SQLException {
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("Bluewater Power"), List.of("Cedar Bank")),
                    rows(st.executeQuery("SELECT Name FROM Account ORDER BY Name LIMIT 2 OFFSET 1")));
            assertEquals(List.of(List.of("Fjord Retail")), rows(st.executeQuery("SELECT Name FROM Account ORDER BY Name LIMIT 5 OFFSET 5")));
        }
    }
}
