package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MetadataJobTest extends StandInJobs {

    static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    void tablesAndColumnsComeFromTheDescribeData() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            List<String> tables = column(stmt.executeQuery("SELECT * FROM sys_tables"), "TableName");
            assertTrue(tables.containsAll(List.of("Account", "Contact", "Lead", "Opportunity")), tables.toString());
            List<String> columns = column(stmt.executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName='Account'"), "ColumnName");
            assertTrue(columns.containsAll(List.of("Id", "Name", "Industry", "ExtId__c")), columns.toString());
            assertFalse(columns.contains("LastName"));
            assertTrue(column(stmt.executeQuery("SELECT * FROM sys_indexes"), "ColumnName").containsAll(List.of("Id", "AccountId", "ExtId__c")));
            List<String> picklist = column(stmt.executeQuery("SELECT * FROM PicklistValues WHERE TableName='Lead' AND ColumnName='Status'"), "ID");
            assertTrue(!picklist.isEmpty() && picklist.stream().allMatch(id -> id.startsWith("Status|")), picklist.toString());
            assertFalse(rows(stmt.executeQuery("SELECT * FROM TableRelationships WHERE TableName='Contact'")).isEmpty());
            assertTrue(column(stmt.executeQuery("SELECT * FROM Formulas WHERE TableName='Account'"), "ColumnName")
                    .contains("RevenuePerEmployee__c"));
            DatabaseMetaData md = conn.getMetaData();
            assertTrue(column(md.getTables(null, null, "Acc%", null), "TABLE_NAME").contains("Account"));
            assertTrue(column(md.getColumns(null, null, "Account", "Indus%"), "COLUMN_NAME").contains("Industry"));
        }
    }

    @Test
    void describeAnswersAreKeptUntilTheCacheIsCleared() throws Exception {
        java.nio.file.Path log = java.nio.file.Files.createTempFile("driver", ".log");
        try (Connection conn = connect("Logfile=" + log + ";Verbosity=3;")) {
            Statement stmt = conn.createStatement();
            String columns = "SELECT * FROM sys_tablecolumns WHERE TableName='Opportunity'";
            stmt.executeQuery(columns).close();
            stmt.executeQuery(columns).close();
            assertEquals(1, describes(log));
            stmt.execute("EXEC SYS_CLEARMETADATACACHE");
            stmt.executeQuery(columns).close();
            assertEquals(2, describes(log));
        } finally {
            java.nio.file.Files.deleteIfExists(log);
        }
    }

    private static int describes(java.nio.file.Path log) throws java.io.IOException {
        return java.nio.file.Files.readString(log).split("<describeSObject ", -1).length - 1;
    }

    @Test
    void proceduresListTheScriptsAndTheirInputs() throws SQLException {
        try (Connection conn = connect("")) {
            DatabaseMetaData md = conn.getMetaData();
            List<String> procedures = column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME");
            assertTrue(procedures.containsAll(List.of("ConvertLead", "GetLimitInfo", "UploadAttachment", "DownloadDocument")), procedures.toString());
            assertFalse(procedures.stream().anyMatch(p -> p.equalsIgnoreCase("SYS_ACTIVATELICENSE")), procedures.toString());
            assertTrue(column(md.getProcedureColumns(null, null, "ConvertLead", "%"), "COLUMN_NAME").contains("LeadId"));
        }
    }

    @Test
    void unknownTableIsNamedInTheError() throws SQLException {
        try (Connection conn = connect("")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> conn.createStatement().executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName='NoSuchThing'"));
            assertTrue(e.getMessage().contains("NoSuchThing"), e.getMessage());
        }
    }
}
