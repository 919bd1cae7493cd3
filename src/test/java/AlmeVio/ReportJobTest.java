package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReportJobTest extends StandInJobs {

    private static String reportUrl() {
        return "'http://127.0.0.1:" + standIn.getHttpPort() + "/'";
    }

    @Test
    void getCustomReportWithAndWithoutFilter() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            List<List<String>> all = rows(stmt.executeQuery(
                    "EXEC GetCustomReport @reportId='00O000000000001AAA', @reportUrl=" + reportUrl()));
            assertEquals(List.of("Acme Energy", "Energy", "$5,000,000.00"), all.get(0));
            assertEquals(5, all.size(), all.toString());
            List<List<String>> energy = rows(stmt.executeQuery("EXEC GetCustomReport @reportId='00O000000000001AAA', @reportUrl="
                    + reportUrl() + ", @reportFilter='WHERE INDUSTRY = ''Energy'' ORDER BY SALES'"));
            assertEquals(List.of(List.of("Bluewater Power", "Energy", "$2,500,000.00"), List.of("Acme Energy", "Energy", "$5,000,000.00")), energy);
        }
    }
}
