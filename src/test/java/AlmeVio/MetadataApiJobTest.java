package AlmeVio;

import static AlmeVio.MetadataJobTest.column;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataApiJobTest extends StandInJobs {
    private static final String PACKAGE = "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><types><members>*</members>"
            + "<name>CustomObject</name></types><version>51.0</version></Package>";

    @TempDir
    Path dir;

    /**
     * A zip of the files given as name, text, name, text...
     */
    private Path zip(String... files) throws IOException {
        Path zip = Files.createTempFile(dir, "deploy", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /**
     * Deploys the zip, checks the deploy's Success and returns the first row of its details.
     */
    private static ResultSet deployDetails(Statement stmt, Path zip, String success) throws SQLException {
        ResultSet deployed = stmt.executeQuery("EXEC MetadataDeploy @FullPath='" + zip + "'");
        assertTrue(deployed.next());
        assertEquals(success, deployed.getString("Success"));
        ResultSet details = stmt.executeQuery("EXEC MetadataDeployDetails @JobId='" + deployed.getString("JobId") + "'");
        assertTrue(details.next());
        return details;
    }

    @Test
    void createAlterAndDropTableChangeTheCustomObject() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            DatabaseMetaData md = conn.getMetaData();
            stmt.execute("CREATE TABLE MyObj__c (Name VARCHAR(40), Score__c INT)");
            SQLException again = assertThrows(SQLException.class, () -> stmt.execute("CREATE TABLE MyObj (Name VARCHAR(40))"));
            assertTrue(again.getMessage().contains("There is already a CustomObject named MyObj__c"), again.getMessage());
            assertTrue(column(md.getColumns(null, null, "MyObj__c", "%"), "COLUMN_NAME").containsAll(List.of("Name", "score__c")));
            stmt.execute("INSERT INTO MyObj__c (Name, Score__c) VALUES ('First', 7)");
            assertEquals(List.of(List.of("First", "7.0")), rows(stmt.executeQuery("SELECT Name, Score__c FROM MyObj__c")));
            stmt.execute("ALTER TABLE MyObj__c ADD Note__c VARCHAR(100)");
            assertTrue(column(md.getColumns(null, null, "MyObj__c", "%"), "COLUMN_NAME").contains("note__c"));
            stmt.execute("ALTER TABLE MyObj__c DROP COLUMN Note__c");
            assertFalse(column(md.getColumns(null, null, "MyObj__c", "%"), "COLUMN_NAME").contains("note__c"));
            stmt.execute("DROP TABLE MyObj__c");
            assertFalse(column(md.getTables(null, null, "%", null), "TABLE_NAME").contains("MyObj__c"));
        }
    }

    @Test
    void alterTableNamesTheObjectAsCreateTableDoes() throws SQLException {
        try (Connection conn = connect("")) {
            conn.createStatement().execute("CREATE TABLE Gizmo (Name VARCHAR(40))");
            for (String[] table : new String[][] {{"Gizmo", "Gizmo__c"}, {"Account", "Account"}}) {
                conn.createStatement().execute("ALTER TABLE " + table[0] + " ADD Shade VARCHAR(20)");
                assertEquals(List.of("shade__c"), column(conn.getMetaData().getColumns(null, null, table[1], "shade__c"), "COLUMN_NAME"));
                conn.createStatement().execute("ALTER TABLE " + table[0] + " DROP COLUMN Shade");
            }
            conn.createStatement().execute("DROP TABLE Gizmo");
        }
    }

    @Test
    void createTableRefusesAKeyColumnBeforeMakingTheObject() throws SQLException {
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> conn.createStatement().execute("CREATE TABLE Bad__c (Id VARCHAR(18) PRIMARY KEY, Name VARCHAR(40))"));
            assertTrue(e.getMessage().contains("Primary Key"), e.getMessage());
            assertFalse(column(conn.getMetaData().getTables(null, null, "%", null), "TABLE_NAME").contains("Bad__c"));
        }
    }

    @Test
    void deployedObjectIsInTheDetailsAndQueryable() throws Exception {
        Path zip = zip("package.xml", PACKAGE, "objects/Gadget__c.object", "<CustomObject xmlns=\"http://soap.sforce.com/2006/04/metadata\">"
                + "<fields><fullName>Size__c</fullName><label>Size</label><type>Number</type><precision>5</precision><scale>1</scale></fields>"
                + "<label>Gadget</label><pluralLabel>Gadgets</pluralLabel></CustomObject>");
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            ResultSet details = deployDetails(stmt, zip, "true");
            assertEquals("Gadget__c", details.getString("ComponentSuccesses_fullName"));
            assertEquals("true", details.getString("ComponentSuccesses_created"));
            assertFalse(details.next());
            stmt.execute("INSERT INTO Gadget__c (Name, Size__c) VALUES ('g', 2.5)");
            assertEquals(List.of(List.of("g", "2.5")), rows(stmt.executeQuery("SELECT Name, Size__c FROM Gadget__c")));
        }
    }

    @Test
    void retrieveWritesTheNamedObjectsToAZip() throws Exception {
        Path manifest = Files.writeString(dir.resolve("package.xml"), PACKAGE.replace("*", "Account"));
        try (Connection conn = connect("")) {
            ResultSet rs = conn.createStatement().executeQuery("EXEC MetadataRetrieve @ManifestLocation='" + manifest
                    + "', @DownloadLocation='" + dir + "'");
            assertTrue(rs.next());
            Map<String, String> files = new HashMap<String, String>();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(rs.getString("FullPath"))))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertTrue(files.get("unpackaged/package.xml").contains("<members>Account</members>"), files.toString());
            assertTrue(files.get("unpackaged/objects/Account.object").contains("<fullName>ExtId__c</fullName>"), files.toString());
        }
    }

    @Test
    void retrieveOfSpecificFilesZipsOnlyThose() throws Exception {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            for (String table : List.of("Sprocket", "Cog", "Gear")) {
                stmt.execute("CREATE TABLE " + table + " (Name VARCHAR(40))");
            }
            ResultSet rs = stmt.executeQuery("EXEC MetadataRetrieve @SinglePackage='true', @SpecificFiles='objects/Sprocket__c.object,"
                    + "objects/Gear__c.object', @DownloadLocation='" + dir + "'");
            assertTrue(rs.next());
            List<String> names = new ArrayList<String>();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(rs.getString("FullPath"))))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    names.add(e.getName());
                }
            }
            assertTrue(names.contains("unpackaged/objects/Sprocket__c.object"), names.toString());
            assertTrue(names.contains("unpackaged/objects/Gear__c.object"), names.toString());
            assertFalse(names.contains("unpackaged/objects/Cog__c.object"), names.toString());
            for (String table : List.of("Sprocket", "Cog", "Gear")) {
                stmt.execute("DROP TABLE " + table);
            }
        }
    }

    @Test
    void failedRetrieveReportsItsStatusAndMessage() throws Exception {
        Path manifest = Files.writeString(dir.resolve("package.xml"), PACKAGE.replace("*", "Nowhere__c"));
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(
                    "EXEC MetadataRetrieve @ManifestLocation='" + manifest + "', @DownloadLocation='" + dir + "'"));
            assertTrue(e.getMessage().contains("Failed") && e.getMessage().contains("named 'Nowhere__c' cannot be found"), e.getMessage());
        }
    }

    @Test
    void brokenComponentIsReportedAndAnUnknownJobRefused() throws Exception {
        Path zip = zip("package.xml", PACKAGE, "objects/Broken__c.object", "<CustomObject><fields>");
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            ResultSet details = deployDetails(stmt, zip, "false");
            assertEquals("Broken__c", details.getString("ComponentFailures_fullName"));
            assertTrue(details.getString("ComponentFailures_problem").startsWith("Error parsing file"));
            SQLException e = assertThrows(SQLException.class, () -> stmt.executeQuery("EXEC MetadataDeployDetails @JobId='0Af000000000999AAA'"));
            assertTrue(e.getMessage().contains("INVALID_ID_FIELD"), e.getMessage());
        }
    }
}
