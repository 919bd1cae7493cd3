package AlmeVio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import crmstub.CrmStandIn;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AutoCache leaves a SELECT's rows in the cache database; Offline answers from there.
 */
class CacheJobTest extends StandInJobs {
    static final String ACCOUNTS = "SELECT * FROM Account ORDER BY Name";

    @Test
    void fileCacheAnswersOfflineWithTheServiceGone(@TempDir Path dir) throws Exception {
        List<List<String>> live;
        try (Connection conn = connect("AutoCache=true;CacheLocation=" + dir)) {
            live = rows(conn.createStatement().executeQuery(ACCOUNTS));
        }
        standIn.stop();
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            assertEquals(live, rows(conn.createStatement().executeQuery(ACCOUNTS)));
        } finally {
            standIn = CrmStandIn.start(0, 0);
        }
        assertEquals(6, live.size());
    }
}
