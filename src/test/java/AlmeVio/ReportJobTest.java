package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportJobTest extends StandInJobs {

    /** The report procedures' base URL of the Analytics API: the stand-in's plain-HTTP listener. */
    private static String reportUrl() {
        return "'http://127.0.0.1:" + standIn.getHttpPort() + "/'";
    }

    @Test
    void getCustomReportWithAndWithoutFilter() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            List<List<String>> all = rows(stmt.executeQuery(
                    "EXEC GetCustomReport @reportId='00O000000000001AAA', @reportUrl=" + reportUrl()));
            assertEquals(5, all.size(), all.toString());
            assertEquals(List.of("Acme Energy", "Energy", "$5,000,000.00"), all.get(0));
            List<List<String>> energy = rows(stmt.executeQuery("EXEC GetCustomReport @reportId='00O000000000001AAA', @reportUrl="
                    + reportUrl() + ", @reportFilter='WHERE INDUSTRY = ''Energy'' ORDER BY SALES'"));
            assertEquals(List.of(List.of("Bluewater Power", "Energy", "$2,500,000.00"),
                    List.of("Acme Energy", "Energy", "$5,000,000.00")), energy);
        }
    }

    @Test
    void createReportSchemaThenSelect(@TempDir Path dir) throws Exception {
        try (Connection conn = connect("Location=" + dir)) {
            Statement stmt = conn.createStatement();
            assertEquals(List.of(List.of("true", dir.resolve("R1.rsd").toString())), rows(stmt.executeQuery(
                    "EXEC CreateReportSchema @ReportId='00O000000000001AAA', @ReportName='R1', @reportUrl=" + reportUrl())));
            String schema = Files.readString(dir.resolve("R1.rsd"));
            assertTrue(schema.contains("name=\"Annual Revenue\"  xs:type=\"double\""), schema);
            ResultSet rs = stmt.executeQuery("SELECT * FROM R1 WHERE reportUrl=" + reportUrl());
            assertEquals("Account Name", rs.getMetaData().getColumnName(1));
            List<List<String>> all = rows(rs);
            assertEquals(5, all.size(), all.toString());
            assertEquals(List.of("Acme Energy", "Energy", "5000000.0"), all.get(0));
        }
    }

    @Test
    void unknownReportIdFailsWithTheServiceMessage() throws SQLException {
        try (Connection conn = connect("")) {
            for (String sql : List.of("EXEC GetCustomReport @reportId='00O000000000099AAA', @reportUrl=",
                    "EXEC CreateReportSchema @ReportId='00O000000000099AAA', @ReportName='R9', @OutputFolder='.', @reportUrl=")) {
                SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(sql + reportUrl()));
                assertTrue(e.getMessage().contains("The requested resource does not exist"), e.getMessage());
            }
        }
    }
}
