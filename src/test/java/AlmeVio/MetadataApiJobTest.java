package AlmeVio;

import static AlmeVio.MetadataJobTest.column;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;

class MetadataApiJobTest extends StandInJobs {

    @Test
    void createAlterAndDropTableChangeTheCustomObject() throws SQLException {
        try (Connection conn = connect("")) {
            Statement stmt = conn.createStatement();
            DatabaseMetaData md = conn.getMetaData();
            stmt.execute("CREATE TABLE MyObj__c (Name VARCHAR(40), Score__c INT)");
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
}
