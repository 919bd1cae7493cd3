package AlmeVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import crmstub.CrmStandIn;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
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
        long started = System.currentTimeMillis() / 1000 * 1000;
        List<List<String>> live;
        try (Connection conn = connect("AutoCache=true;CacheLocation=" + dir)) {
            live = rows(conn.createStatement().executeQuery(ACCOUNTS));
        }
        standIn.stop();
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            assertEquals(live, rows(conn.createStatement().executeQuery(ACCOUNTS)));
            ResultSet status = conn.createStatement().executeQuery("SELECT ReplicateId, LastRunTime, AffectedRows FROM CDATA_SYNC_STATUS");
            assertTrue(status.next());
            assertEquals("Account", status.getString(1));
            assertTrue(status.getTimestamp(2).getTime() >= started);
            assertEquals(6, status.getInt(3));
            assertFalse(status.next());
        } finally {
            standIn = CrmStandIn.start(0, 0);
        }
    }

    @Test
    void olderStatusTableMovesToTheLatestLayout(@TempDir Path dir) throws Exception {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("cache"))) {
            h2.createStatement().execute("CREATE TABLE CDATA_SYNC_STATUS (TableName VARCHAR(250), LastModTime TIMESTAMP,"
                    + " LastRunTime TIMESTAMP, Status VARCHAR(1), Info VARCHAR(4000), AffectedRows INTEGER)");
            h2.createStatement().execute("INSERT INTO CDATA_SYNC_STATUS VALUES ('Contact', NULL, NULL, 'S', 'before', 3)");
        }
        try (Connection conn = connect("AutoCache=true;CacheLocation=" + dir)) {
            rows(conn.createStatement().executeQuery("SELECT Id, LastName FROM Contact"));
        }
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            assertEquals(List.of(List.of("Contact", "before", "3")),
                    rows(conn.createStatement().executeQuery("SELECT TableName, Info, AffectedRows FROM CDATA_SYNC_STATUS_BACKUP")));
            List<List<String>> status = rows(conn.createStatement().executeQuery("SELECT ReplicateId, Info, AffectedRows FROM CDATA_SYNC_STATUS"));
            assertEquals(1, status.size());
            assertEquals("Contact", status.get(0).get(0));
        }
    }

    @Test
    void checkCacheReportsWhatChangedOnTheService(@TempDir Path dir) throws Exception {
        try (Connection conn = connect("AutoCache=true;CacheLocation=" + dir)) {
            rows(conn.createStatement().executeQuery(ACCOUNTS));
        }
        try (Connection conn = connect("")) {
            conn.createStatement().executeUpdate("UPDATE Account SET Industry = 'Retail' WHERE Id = '001000000000002AAA'");
            SQLException refused = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("CHECKCACHE Account"));
            assertTrue(refused.getMessage().contains("does not allow the \"CHECKCACHE\" operation"), refused.getMessage());
        }
        try (Connection conn = connect("CacheLocation=" + dir)) {
            List<List<String>> report = rows(conn.createStatement().executeQuery("CHECKCACHE Account"));
            assertEquals(1, report.size(), report.toString());
            assertEquals(List.of("001000000000002AAA", "Changed"), report.get(0).subList(0, 2));
            assertTrue(report.get(0).get(2).contains("Industry"), report.toString());
        }
    }

    @Test
    void checkCacheComparesOnlyTheCachedColumns(@TempDir Path dir) throws Exception {
        try (Connection conn = connect("AutoCache=true;CacheLocation=" + dir)) {
            rows(conn.createStatement().executeQuery("SELECT Id, Name, Industry FROM Account"));
        }
        try (Connection conn = connect("")) {
            conn.createStatement().executeUpdate("UPDATE Account SET Industry = 'Energy' WHERE Id = '001000000000003AAA'");
            conn.createStatement().executeUpdate("UPDATE Account SET Name = 'Delta Sensors' WHERE Id = '001000000000004AAA'");
        }
        try (Connection conn = connect("CacheLocation=" + dir)) {
            assertEquals(List.of(List.of("001000000000003AAA", "Changed", "Industry"), List.of("001000000000004AAA", "Changed", "Name")),
                    rows(conn.createStatement().executeQuery("CHECKCACHE Account")));
        }
    }

    @Test
    void checkCacheLeavesTheCacheAsItWas(@TempDir Path dir) throws Exception {
        List<List<String>> cached;
        try (Connection conn = connect("AutoCache=true;CacheLocation=" + dir)) {
            cached = rows(conn.createStatement().executeQuery("SELECT Id, Name FROM Account ORDER BY Id"));
            conn.createStatement().executeUpdate("UPDATE Account SET Name = 'Echo Renamed' WHERE Id = '001000000000005AAA'");
            List<List<String>> changed = List.of(List.of("001000000000005AAA", "Changed", "Name"));
            assertEquals(changed, rows(conn.createStatement().executeQuery("CHECKCACHE Account")));
            assertEquals(changed, rows(conn.createStatement().executeQuery("CHECKCACHE Account")));
        }
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            assertEquals(cached, rows(conn.createStatement().executeQuery("SELECT * FROM Account ORDER BY Id")));
        }
    }

    @Test
    void pooledConnectionRunsWithItsOwnProperties(@TempDir Path dir) throws Exception {
        connect("UseConnectionPooling=true").close();
        List<List<String>> live;
        try (Connection conn = connect("UseConnectionPooling=true;AutoCache=true;CacheLocation=" + dir)) {
            live = rows(conn.createStatement().executeQuery("SELECT Id, Name FROM Account ORDER BY Name"));
        }
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            assertEquals(live, rows(conn.createStatement().executeQuery("SELECT Id, Name FROM Account ORDER BY Name")));
        }
    }

    @Test
    void secondPooledConnectionCachesItsRows(@TempDir Path dir) throws Exception {
        String pooled = "UseConnectionPooling=true;AutoCache=true;CacheLocation=" + dir;
        try (Connection conn = connect(pooled)) {
            rows(conn.createStatement().executeQuery("SELECT Id, Name FROM Account"));
        }
        List<List<String>> live;
        try (Connection conn = connect(pooled)) {
            live = rows(conn.createStatement().executeQuery("SELECT Id, LastName FROM Contact ORDER BY LastName"));
        }
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            assertEquals(live, rows(conn.createStatement().executeQuery("SELECT Id, LastName FROM Contact ORDER BY LastName")));
        }
    }

    @Test
    void offlineTableNeverCachedFails(@TempDir Path dir) throws Exception {
        try (Connection conn = connect("Offline=true;CacheLocation=" + dir)) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM Contact"));
            assertEquals("The table Contact is not in the cache.", e.getMessage());
        }
    }

    /**
     * Needs the MariaDB that .ci/run starts (README); skipped where none answers.
     */
    @Test
    void mariaDbCacheHoldsTheRows() throws Exception {
        String url = "jdbc:mariadb://127.0.0.1:3306/almevio_cache?user=almevio&password=almevio-pass";
        Connection reached = null;
        try {
            reached = DriverManager.getConnection(url);
        } catch (SQLNonTransientConnectionException e) {
            // no server: skipped below
        }
        assumeTrue(reached != null, "no MariaDB answers on 127.0.0.1:3306");
        try (Connection db = reached) {
            String cache = "CacheDriver=org.mariadb.jdbc.Driver;CacheConnection='" + url + "'";
            List<List<String>> live;
            try (Connection conn = connect("AutoCache=true;" + cache)) {
                live = rows(conn.createStatement().executeQuery(ACCOUNTS));
            }
            try (Connection conn = connect("Offline=true;" + cache)) {
                assertEquals(live, rows(conn.createStatement().executeQuery(ACCOUNTS)));
            }
            List<List<String>> kept = rows(db.createStatement().executeQuery("SELECT Id, Name FROM Account ORDER BY Name"));
            assertEquals(6, kept.size());
            assertEquals(live.get(0).subList(0, 2), kept.get(0));
        }
    }
}
