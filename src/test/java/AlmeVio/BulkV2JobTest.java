package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BulkV2JobTest extends StandInJobs {

    /** CreateJobV2 for an Account insert, UploadJobDataV2 with the CSV, CloseJobV2: the job's id. */
    private static String runJob(Connection conn, Path csv) throws SQLException {
        ResultSet job = conn.createStatement().executeQuery("EXEC CreateJobV2 @ObjectName='Account', @Action='insert'");
        assertTrue(job.next());
        assertEquals("Open", job.getString("State"));
        PreparedStatement upload = conn.prepareStatement("EXEC UploadJobDataV2 @ContentUrl = ?, @CSVFilePath = ?");
        upload.setString(1, job.getString("ContentUrl"));
        upload.setString(2, csv.toString());
        assertEquals(List.of(List.of("true")), rows(upload.executeQuery()));
        PreparedStatement close = conn.prepareStatement("EXEC CloseJobV2 @JobId = ?, @State = 'UploadComplete'");
        close.setString(1, job.getString("ID"));
        assertEquals(List.of(List.of("true")), rows(close.executeQuery()));
        return job.getString("ID");
    }

    private static ResultSet results(Connection conn, String jobId, String state, String columns) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT " + columns
                + " FROM JobRecordResultsV2 WHERE JobId = ? AND RecordState = ? AND ColumnDelimiter = 'COMMA'");
        ps.setString(1, jobId);
        ps.setString(2, state);
        return ps.executeQuery();
    }

    @Test
    void insertJobResultsAndDelete(@TempDir Path dir) throws Exception {
        Path csv = Files.writeString(dir.resolve("accounts.csv"), "Name,BillingCity\nBulk One,Oslo\n,Bergen\nBulk Two,Bodo\n");
        try (Connection conn = connect("")) {
            String jobId = runJob(conn, csv);
            List<List<String>> ok = rows(results(conn, jobId, "Successful", "*"));
            assertEquals(2, ok.size(), ok.toString());
            assertEquals(List.of("true", "Bulk One,Oslo", jobId, "Successful", "COMMA"), ok.get(0).subList(1, 6));
            assertEquals("Bulk Two,Bodo", ok.get(1).get(2));
            List<List<String>> accounts = rows(conn.createStatement().executeQuery(
                    "SELECT Id, BillingCity FROM Account WHERE Name LIKE 'Bulk%' ORDER BY Name"));
            assertEquals(List.of(List.of(ok.get(0).get(0), "Oslo"), List.of(ok.get(1).get(0), "Bodo")), accounts);

            PreparedStatement delete = conn.prepareStatement("EXEC DeleteJobV2 @JobId = ?");
            delete.setString(1, jobId);
            assertEquals(List.of(List.of("true")), rows(delete.executeQuery()));
            assertThrows(SQLException.class, () -> results(conn, jobId, "Successful", "*"));
        }
    }

    @Test
    void rowMissingTheRequiredNameFailsWithTheServiceError(@TempDir Path dir) throws Exception {
        Path csv = Files.writeString(dir.resolve("accounts.csv"), "Name,BillingCity\nOther Three,Tromso\n,Narvik\n");
        try (Connection conn = connect("")) {
            String jobId = runJob(conn, csv);
            assertEquals(List.of(Arrays.asList(null, "REQUIRED_FIELD_MISSING:Required fields are missing: [Name]:Name --",
                    "false", ",Narvik", "Failed")),
                    rows(results(conn, jobId, "Failed", "ID, Error, Created, RowFromOriginalCSV, RecordState")));
        }
    }

    @Test
    void closingAnUnknownJobFailsWithTheServiceMessage() throws SQLException {
        try (Connection conn = connect("")) {
            PreparedStatement close = conn.prepareStatement("EXEC CloseJobV2 @JobId = ?, @State = 'UploadComplete'");
            close.setString(1, "750000000000099AAA");
            SQLException e = assertThrows(SQLException.class, close::executeQuery);
            assertTrue(e.getMessage().contains("The requested resource does not exist"), e.getMessage());
        }
    }
}
