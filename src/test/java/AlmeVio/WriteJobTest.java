package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import org.junit.jupiter.api.Test;

class WriteJobTest extends StandInJobs {

    private static String one(Connection conn, String sql) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    void insertUpdateDeleteAndGetDeleted() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            assertEquals(1, stmt.executeUpdate("INSERT INTO Account (Name, Industry) VALUES ('Acme', 'Energy')",
                    Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = stmt.getGeneratedKeys();
            assertTrue(keys.next());
            String id = keys.getString(1);
            assertEquals("Energy", one(conn, "SELECT Industry FROM Account WHERE Id = '" + id + "'"));

            assertEquals(1, stmt.executeUpdate("UPDATE Account SET Industry = 'Retail' WHERE Id = '" + id + "'"));
            assertEquals("Retail", one(conn, "SELECT Industry FROM Account WHERE Id = '" + id + "'"));

            assertEquals(1, stmt.executeUpdate("DELETE FROM Account WHERE Id = '" + id + "'"));
            assertNull(one(conn, "SELECT Id FROM Account WHERE Id = '" + id + "'"));
            List<List<String>> deleted = rows(stmt.executeQuery("GETDELETED FROM Account"));
            assertTrue(deleted.stream().anyMatch(r -> r.contains(id)), deleted.toString());
        }
    }

    @Test
    void writeRetriedOnANewSessionInsertsItsRow() throws Exception {
        try (Connection conn = connect("")) {
            assertEquals("Acme Energy", one(conn, "SELECT Name FROM Account WHERE Id = '001000000000001AAA'"));
            standIn.setSessionSeconds(1);
            Thread.sleep(1200);
            assertEquals(1, conn.createStatement().executeUpdate("INSERT INTO Account (Name, Industry) VALUES ('Retry Co','Energy')"));
            assertEquals("Energy", one(conn, "SELECT Industry FROM Account WHERE Name = 'Retry Co'"));
        } finally {
            standIn.setSessionSeconds(7200);
        }
    }

    @Test
    void getDeletedTakesTheDateRangeOfItsWhere() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("INSERT INTO Account (Name) VALUES ('Binned')", Statement.RETURN_GENERATED_KEYS);
            ResultSet keys = stmt.getGeneratedKeys();
            assertTrue(keys.next());
            String id = keys.getString(1);
            assertEquals(1, stmt.executeUpdate("DELETE FROM Account WHERE Id = '" + id + "'"));
            Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            List<List<String>> recent = rows(stmt.executeQuery("GETDELETED FROM Account WHERE SystemModstamp > '"
                    + now.minus(1, ChronoUnit.HOURS) + "' AND SystemModstamp < '" + now.plus(1, ChronoUnit.HOURS) + "'"));
            assertTrue(recent.stream().anyMatch(r -> r.contains(id)), recent.toString());
            List<List<String>> older = rows(stmt.executeQuery("GETDELETED FROM Account WHERE LastModifiedDate >= '"
                    + now.minus(10, ChronoUnit.DAYS) + "' AND LastModifiedDate <= '" + now.minus(5, ChronoUnit.DAYS) + "'"));
            assertFalse(older.stream().anyMatch(r -> r.contains(id)), older.toString());
        }
    }

    @Test
    void batchOfPreparedInsertsAndInsertSelect() throws SQLException {
        try (Connection conn = connect("")) {
            PreparedStatement ps = conn.prepareStatement("INSERT INTO Contact (LastName, Email) VALUES (?, ?)");
            for (String name : List.of("Batch1", "Batch2", "Batch3")) {
                ps.setString(1, name);
                ps.setString(2, name.toLowerCase() + "@example.com");
                ps.addBatch();
            }
            assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
            assertEquals("3", one(conn, "SELECT COUNT(Id) FROM Contact WHERE LastName LIKE 'Batch%'"));
            assertEquals(3, conn.createStatement().executeUpdate(
                    "INSERT INTO Contact (LastName, Email) SELECT LastName, Email FROM Contact WHERE LastName LIKE 'Batch%'"));
            assertEquals("2", one(conn, "SELECT COUNT(Id) FROM Contact WHERE Email = 'batch2@example.com'"));
        }
    }

    @Test
    void upsertByExternalId() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("UPSERT INTO Account (ExtId__c, Name, ExternalIdColumn) VALUES ('EXT-9', 'Upserted', 'ExtId__c')");
            stmt.executeUpdate("UPSERT INTO Account (ExtId__c, Name, ExternalIdColumn) VALUES ('EXT-9', 'Upserted Again', 'ExtId__c')");
            assertEquals("1", one(conn, "SELECT COUNT(Id) FROM Account WHERE ExtId__c = 'EXT-9'"));
            assertEquals("Upserted Again", one(conn, "SELECT Name FROM Account WHERE ExtId__c = 'EXT-9'"));
        }
    }

    @Test
    void missingRequiredFieldFailsWithTheServiceMessage() throws SQLException {
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> conn.createStatement().executeUpdate("INSERT INTO Account (Industry) VALUES ('Energy')"));
            assertTrue(e.getMessage().contains("Name"), e.getMessage());
        }
    }
}
