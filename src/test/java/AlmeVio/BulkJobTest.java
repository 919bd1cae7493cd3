package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.Test;

class BulkJobTest extends StandInJobs {

    private static ResultSet exec(Statement stmt, String sql) throws SQLException {
        ResultSet rs = stmt.executeQuery(sql);
        assertTrue(rs.next(), sql);
        return rs;
    }

    @Test
    void jobBatchCloseAndResults() throws Exception {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            ResultSet created = exec(stmt, "EXEC CreateJob @ObjectName='Account', @Action='insert'");
            assertEquals("Account", created.getString("ObjectName"));
            String job = created.getString("JobID");
            String records = "<sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><sObject><Name>Bulk One</Name></sObject>"
                    + "<sObject><Name>Bulk Two</Name><Industry>Energy</Industry></sObject></sObjects>";
            ResultSet batch = exec(stmt, "EXEC CreateBatch @JobId='" + job + "', @Aggregate='" + records + "'");
            String batchId = batch.getString("Id");
            assertEquals("Queued", batch.getString("State"));
            assertEquals("Closed", exec(stmt, "EXEC CloseJob @JobId='" + job + "'").getString("State"));
            assertEquals("1", exec(stmt, "EXEC GetJob @JobId='" + job + "'").getString("NumberBatchesCompleted"));
            List<List<String>> ids = rows(stmt.executeQuery("EXEC GetJobBatchIds @JobId='" + job + "'"));
            assertEquals(batchId, ids.get(0).get(0), ids.toString());
            ResultSet results = stmt.executeQuery("EXEC GetBatchResults @JobId='" + job + "', @BatchId='" + batchId + "'");
            int n = 0;
            while (results.next()) {
                n++;
                assertEquals("true", results.getString("Success"));
                String id = results.getString("Id");
                assertEquals(1, rows(conn.createStatement().executeQuery("SELECT Name FROM Account WHERE Id = '" + id + "'")).size());
            }
            assertEquals(2, n);

            String open = exec(stmt, "EXEC CreateJob @ObjectName='Contact', @Action='insert'").getString("JobID");
            assertEquals("Aborted", exec(stmt, "EXEC AbortJob @JobId='" + open + "'").getString("State"));

            List<List<String>> bulk = rows(stmt.executeQuery("EXEC QueryBatch @Query='SELECT Id, Name FROM Account', @ChunkSize='2'"));
            bulk.sort(Comparator.comparing(r -> r.get(0)));
            assertEquals(rows(stmt.executeQuery("SELECT Id, Name FROM Account ORDER BY Id")), bulk);
        }
    }

    @Test
    void useBulkApiSelectReadsTheSameRows() throws SQLException {
        try (Connection plain = connect(""); Connection bulk = connect("UseBulkAPI=true")) {
            for (String sql : List.of("SELECT * FROM Account", "SELECT Id, Name FROM Account WHERE Industry = 'Energy' ORDER BY Name",
                    "SELECT Industry, COUNT(Id) FROM Account GROUP BY Industry",
                    "SELECT c.LastName, a.Name FROM Contact c INNER JOIN Account a ON c.AccountId = a.Id",
                    "SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id")) {
                assertEquals(rows(plain.createStatement().executeQuery(sql)), rows(bulk.createStatement().executeQuery(sql)), sql);
            }
        }
    }

    @Test
    void useBulkApiSelectRunsAgain() throws SQLException {
        try (Connection conn = connect("UseBulkAPI=true")) {
            String sql = "SELECT Id, Name FROM Account ORDER BY Id";
            List<List<String>> first = rows(conn.createStatement().executeQuery(sql));
            assertFalse(first.isEmpty());
            assertEquals(first, rows(conn.createStatement().executeQuery(sql)));
        }
    }

    @Test
    void useBulkApiInsertAndDeleteRunAsJobs() throws SQLException {
        try (Connection conn = connect("UseBulkAPI=true;WaitForBulkResults=true")) {
            Statement stmt = conn.createStatement();
            String copies = "SELECT Name FROM Account WHERE Industry LIKE '%@%' ORDER BY Name";
            assertEquals(2, stmt.executeUpdate(
                    "INSERT INTO Account (Name, Industry) SELECT LastName, Email FROM Contact WHERE LastName IN ('Anders', 'Baker')"));
            assertEquals(List.of(List.of("Anders"), List.of("Baker")), rows(stmt.executeQuery(copies)));
            assertEquals(2, stmt.executeUpdate("DELETE FROM Account WHERE Industry LIKE '%@%'"));
            assertEquals(List.of(), rows(stmt.executeQuery(copies)));
        }
    }

    @Test
    void useBulkApiInsertGivesTheNewIds() throws SQLException {
        try (Connection conn = connect("UseBulkAPI=true;WaitForBulkResults=true")) {
            Statement stmt = conn.createStatement();
            assertEquals(1, stmt.executeUpdate("INSERT INTO Account (Name) VALUES ('Bulk Keyed')", Statement.RETURN_GENERATED_KEYS));
            assertEquals(rows(stmt.executeQuery("SELECT Id FROM Account WHERE Name = 'Bulk Keyed'")), rows(stmt.getGeneratedKeys()));
        }
    }

    @Test
    void useBulkApiInsertTellsTheFailedRow() throws SQLException {
        try (Connection conn = connect("UseBulkAPI=true;WaitForBulkResults=true")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeUpdate(
                    "INSERT INTO Account (Name, Industry) SELECT FirstName, LastName FROM Contact WHERE LastName IN ('Chow', 'Dupont')"));
            assertEquals("Required fields are missing: [Name]", e.getMessage());
        }
    }

    @Test
    void waitForBulkResultsEndsWhenTheJobIsAborted() throws SQLException {
        standIn.setAbortBulkJobs(true);
        try (Connection conn = connect("UseBulkAPI=true;WaitForBulkResults=true")) {
            SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(SQLException.class,
                    () -> conn.createStatement().executeUpdate("INSERT INTO Account (Name) VALUES ('Never')")));
            assertEquals("Batch not completed", e.getMessage());
        } finally {
            standIn.setAbortBulkJobs(false);
        }
    }

    @Test
    void batchResultsTellIdsAndErrors() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            String job = exec(stmt, "EXEC CreateJob @ObjectName='Account', @Action='query'").getString("JobID");
            String batch = exec(stmt, "EXEC CreateBatch @JobId='" + job + "', @Aggregate='SELECT Id FROM Account'").getString("Id");
            String result = exec(stmt, "EXEC GetBatchResults @JobId='" + job + "', @BatchId='" + batch + "'").getString("ID");
            assertTrue(String.valueOf(result).matches("752\\w{15}"), result);
            job = exec(stmt, "EXEC CreateJob @ObjectName='Account', @Action='insert', @ContentType='CSV'").getString("JobID");
            batch = exec(stmt, "EXEC CreateBatch @JobId='" + job + "', @ContentType='CSV', @Aggregate='Industry\nEnergy\n'").getString("Id");
            ResultSet failed = exec(stmt, "EXEC GetBatchResults @JobId='" + job + "', @BatchId='" + batch + "', @ContentType='CSV'");
            assertEquals("REQUIRED_FIELD_MISSING", failed.getString("Errors_StatusCode"));
            assertEquals("Required fields are missing: [Name]", failed.getString("Errors_Message"));
            assertEquals("Name", failed.getString("Errors_Fields"));
        }
    }

    @Test
    void unknownOrClosedJobFailsWithTheServiceMessage() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            SQLException e = assertThrows(SQLException.class, () -> stmt.executeQuery("EXEC GetJob @JobId='750000000000099AAA'"));
            assertEquals("Unable to find object: 750000000000099AAA", e.getMessage());
            String job = exec(stmt, "EXEC CreateJob @ObjectName='Account', @Action='delete'").getString("JobID");
            exec(stmt, "EXEC CloseJob @JobId='" + job + "'");
            e = assertThrows(SQLException.class, () -> stmt.executeQuery("EXEC CreateBatch @JobId='" + job + "', @Aggregate='<sObjects/>'"));
            assertEquals("Job " + job + " is not open", e.getMessage());
        }
    }
}
