package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SelectJobTest extends StandInJobs {

    @Test
    void filterOrderAndLimitWithTypedColumns() throws SQLException {
        try (Connection conn = connect("")) {
            ResultSet rs = conn.createStatement()
                    .executeQuery("SELECT Id, Name, Industry FROM Account WHERE Industry = 'Energy' ORDER BY Name LIMIT 2");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals("Name", md.getColumnLabel(2));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(List.of(List.of("001000000000001AAA", "Acme Energy", "Energy"),
                    List.of("001000000000002AAA", "Bluewater Power", "Energy")), rows(rs));

            PreparedStatement ps = conn.prepareStatement("SELECT Name FROM Account WHERE Industry = ? ORDER BY Name");
            ps.setString(1, "Banking");
            assertEquals(List.of(List.of("Cedar Bank")), rows(ps.executeQuery()));
            ResultSet all = conn.createStatement().executeQuery("SELECT * FROM Account WHERE Name = 'Cedar Bank'");
            assertTrue(all.next());
            assertEquals("Banking", all.getString("Industry"));
            assertEquals(Types.TIMESTAMP, all.getMetaData().getColumnType(all.findColumn("CreatedDate")));
            assertEquals(List.of(List.of("Bluewater Power"), List.of("Cedar Bank")), rows(conn.createStatement().executeQuery(
                    "SELECT Name FROM Account WHERE Industry IN ('Energy', 'Banking') AND NOT Name LIKE 'Acme%' ORDER BY Name")));
        }
    }

    @Test
    void aggregatesCountAndGroup() throws SQLException {
        try (Connection conn = connect("")) {
            ResultSet count = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Contact");
            assertTrue(count.next());
            assertEquals(6, count.getInt(1));
            List<List<String>> groups = rows(conn.createStatement().executeQuery("SELECT Industry, COUNT(Id) FROM Account GROUP BY Industry"));
            assertTrue(groups.contains(List.of("Energy", "2")), groups.toString());
            assertEquals(5, groups.size());
            assertEquals(List.of(List.of("Energy", "2")), rows(conn.createStatement().executeQuery(
                    "SELECT Industry, COUNT(Id) AS n FROM Account GROUP BY Industry HAVING COUNT(Id) > 1")));
        }
    }

    @Test
    void joinsReadTheParentAndTheChildren() throws SQLException {
        try (Connection conn = connect("")) {
            List<List<String>> rows = rows(conn.createStatement().executeQuery(
                    "SELECT c.LastName, a.Name FROM Contact c INNER JOIN Account a ON c.AccountId = a.Id"));
            assertEquals(5, rows.size(), rows.toString());
            assertTrue(rows.stream().allMatch(r -> r.get(1) != null), rows.toString());

            String children = "SELECT a.Name, c.LastName FROM Account a %s JOIN Contact c ON c.AccountId = a.Id";
            List<List<String>> left = rows(conn.createStatement().executeQuery(String.format(children, "LEFT")));
            assertTrue(left.contains(List.of("Acme Energy", "Baker")), left.toString());
            assertTrue(left.contains(Arrays.asList("Fjord Retail", null)), left.toString());
            assertEquals(5, rows(conn.createStatement().executeQuery(String.format(children, "INNER"))).size());
        }
    }

    @Test
    void pagesBeyondTheFirstComeWithQueryMore() throws Exception {
        java.nio.file.Path log = java.nio.file.Files.createTempFile("driver", ".log");
        standIn.setPageLimit(2);
        try (Connection conn = connect("Logfile=" + log + ";Verbosity=3;")) {
            assertEquals(6, rows(conn.createStatement().executeQuery("SELECT Id FROM Account")).size());
            assertEquals(2, java.nio.file.Files.readString(log).split("<queryMore>", -1).length - 1);
        } finally {
            standIn.setPageLimit(2000);
            java.nio.file.Files.deleteIfExists(log);
        }
    }

    @Test
    void passthroughSendsTheSoqlAsWritten() throws SQLException {
        try (Connection conn = connect("QueryPassthrough=true;")) {
            List<List<String>> rows = rows(conn.createStatement()
                    .executeQuery("SELECT Name, Account.Name FROM Contact WHERE Account.Industry = 'Banking'"));
            assertFalse(rows.isEmpty());
            assertTrue(rows.stream().allMatch(r -> "Cedar Bank".equals(r.get(1))), rows.toString());
        }
    }

    @Test
    void unknownColumnIsNamedInTheError() throws SQLException {
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> conn.createStatement().executeQuery("SELECT Nonexistent__c FROM Account"));
            assertTrue(e.getMessage().contains("Nonexistent__c"), e.getMessage());
        }
    }
}
