package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcedureJobTest extends StandInJobs {
    @TempDir
    Path dir;

    @Test
    void createSchemaThenSelectThroughTheWrittenScript() throws Exception {
        try (Connection conn = connect("Location=" + dir)) {
            File file = dir.resolve("BigAccounts.rsd").toFile();
            assertEquals(List.of(List.of("success", file.getPath())), rows(conn.createStatement().executeQuery(
                    "EXEC CreateSchema @TableName='BigAccounts', @SOQL='SELECT Id, Name FROM Account'")));
            assertTrue(Files.readString(file.toPath()).contains("<api:set attr='OriginalTableName' value='Account'/>"));
            assertEquals(List.of(List.of("001000000000001AAA", "Acme Energy"), List.of("001000000000002AAA", "Bluewater Power")),
                    rows(conn.createStatement().executeQuery("SELECT * FROM BigAccounts WHERE Name < 'C'")));
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("EXEC CreateSchema @TableName=''"));
            assertTrue(e.getMessage().contains("TableName"), e.getMessage());
        }
    }

    @Test
    void viewReturnsTheRowsOfItsOwnSoqlAndTheAddedClauses() throws Exception {
        try (Connection conn = connect("Location=" + dir)) {
            conn.createStatement().executeQuery("EXEC CreateSchema @TableName='NoPhone', @SOQL='SELECT Id, LastName, Title, Account.Name"
                    + " FROM Contact WHERE Phone = null AND Account.Industry != null ORDER BY LastName DESC LIMIT 3'").close();
            assertEquals(List.of(List.of("Evans", "Delta Tech"), List.of("Dupont", "Cedar Bank"), List.of("Chow", "Bluewater Power")),
                    rows(conn.createStatement().executeQuery("SELECT LastName, [Account.Name] FROM NoPhone")));
            assertEquals(List.of(List.of("Chow")), rows(conn.createStatement().executeQuery("SELECT LastName FROM NoPhone WHERE Title = 'CTO'")));
            assertEquals(List.of(List.of("Chow")),
                    rows(conn.createStatement().executeQuery("SELECT LastName FROM NoPhone WHERE LastName < 'E' ORDER BY LastName LIMIT 1")));
        }
    }

    @Test
    void createSchemaTableSendsNumbersDatesAndBooleansUnquoted() throws Exception {
        Path log = Files.createTempFile("driver", ".log");
        try (Connection conn = connect("Location=" + dir)) {
            conn.createStatement().executeQuery("EXEC CreateSchema @TableName='Opportunity'").close();
        }
        try (Connection conn = connect("Location=" + dir + ";Logfile=" + log + ";Verbosity=3")) {
            assertEquals(List.of(List.of("Acme pipeline inspection")), rows(conn.createStatement().executeQuery(
                    "SELECT Name FROM Opportunity WHERE Probability >= 70 AND IsClosed = true AND CloseDate < '2024-01-01'")));
            String sent = Files.readString(log);
            assertTrue(sent.contains("(Probability &gt;= 70) AND (IsClosed = true)) AND (CloseDate &lt; 2024-01-01)"), sent);
        } finally {
            Files.deleteIfExists(log);
        }
    }

    @Test
    void writtenTableEvaluatesTheWhereTermsTheServiceCannotRun() throws Exception {
        try (Connection conn = connect("Location=" + dir)) {
            conn.createStatement().executeQuery("EXEC CreateSchema @TableName='Account'").close();
            assertEquals(List.of(List.of("Acme Energy"), List.of("Delta Tech"), List.of("Evergreen Farms")),
                    rows(conn.createStatement().executeQuery("SELECT Name FROM Account WHERE BillingCity < BillingCountry ORDER BY Name")));
            assertEquals(List.of(List.of("Bluewater Power")), rows(conn.createStatement()
                    .executeQuery("SELECT Name FROM Account WHERE Industry = 'Energy' AND REVERSE(Name) LIKE 'rew%'")));
        }
    }

    @Test
    void tablesWrittenInLocationAreListedWithTheirColumns() throws Exception {
        try (Connection conn = connect("Location=" + dir)) {
            conn.createStatement().executeQuery("EXEC CreateSchema @TableName='NoPhone', @SOQL='SELECT Id, LastName FROM Contact WHERE Phone = null'").close();
            assertEquals(List.of(List.of("NoPhone", "VIEW")), rows(conn.getMetaData().getTables(null, null, "NoPhone", null)).stream()
                    .map(row -> row.subList(2, 4)).toList());
            assertEquals(List.of("Id", "LastName"), rows(conn.getMetaData().getColumns(null, null, "NoPhone", null)).stream()
                    .map(row -> row.get(3)).toList());
        }
    }

    @Test
    void downloadAttachmentWritesTheBody() throws Exception {
        try (Connection conn = connect("")) {
            File file = dir.resolve("contract.txt").toFile();
            assertEquals(List.of(List.of("contract.txt", file.getPath())), rows(conn.createStatement().executeQuery(
                    "EXEC DownloadAttachment @ObjectId='001000000000001AAA', @Id='00P000000000001EAA', @LocalPath='" + dir + "'")));
            assertEquals("Signed contract for Acme.", Files.readString(file.toPath()));
        }
    }

    @Test
    void downloadDocumentWithoutFilterWritesEveryDocument() throws Exception {
        try (Connection conn = connect("")) {
            List<List<String>> rows = rows(conn.createStatement().executeQuery("EXEC DownloadDocument @LocalPath='" + dir + "'"));
            assertEquals(3, rows.size(), rows.toString());
            assertEquals("Prices: basic 10, pro 20.", Files.readString(dir.resolve("Price list")));
        }
    }

    @Test
    void licenceServiceRefusesToActivate() throws SQLException {
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement()
                    .executeQuery("EXEC SYS_ACTIVATELICENSE @ProductKey='ANY-KEY', @FileLocation='" + dir + "'"));
            assertTrue(e.getMessage().contains("no licence was issued"), e.getMessage());
        }
    }

    @Test
    void passthroughReadsChildSubSelects() throws SQLException {
        try (Connection conn = connect("QueryPassthrough=true")) {
            assertEquals(List.of(List.of("Acme Energy", "Anders"), List.of("Acme Energy", "Baker")), rows(conn.createStatement()
                    .executeQuery("SELECT Name, (SELECT LastName FROM Contacts) FROM Account WHERE Name = 'Acme Energy'")));
        }
    }
}
