package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class LocalEvaluationJobTest extends StandInJobs {

    @Test
    void distinctKeepsOneRowOfEachValue() throws SQLException {
        try (Connection conn = connect("")) {
            List<List<String>> rows = rows(conn.createStatement().executeQuery("SELECT DISTINCT Industry FROM Account"));
            assertEquals(5, rows.size(), rows.toString());
            assertEquals(1, rows.stream().filter(r -> r.equals(List.of("Energy"))).count());
        }
    }

    @Test
    void offsetSkipsRowsBeforeTheLimit() throws SQLException {
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("Bluewater Power"), List.of("Cedar Bank")),
                    rows(st.executeQuery("SELECT Name FROM Account ORDER BY Name LIMIT 2 OFFSET 1")));
            assertEquals(List.of(List.of("Fjord Retail")), rows(st.executeQuery("SELECT Name FROM Account ORDER BY Name LIMIT 5 OFFSET 5")));
            List<List<String>> tables = rows(st.executeQuery("SELECT TableName FROM sys_tables"));
            tables.sort((a, b) -> b.get(0).compareToIgnoreCase(a.get(0)));
            assertEquals(tables.subList(1, 3), rows(st.executeQuery("SELECT TableName FROM sys_tables ORDER BY TableName DESC LIMIT 2 OFFSET 1")));
        }
    }

    @Test
    void columnComparisonIsEvaluatedAndTheRestSent() throws Exception {
        Path log = Files.createTempFile("driver", ".log");
        try (Connection conn = connect("Logfile=" + log + ";Verbosity=3;")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("Anders"), List.of("Chow")), rows(st.executeQuery(
                    "SELECT LastName FROM Contact WHERE FirstName < LastName AND AccountId IS NOT NULL ORDER BY LastName")));
            String sent = Files.readString(log);
            assertTrue(sent.contains("AccountId != null"), sent);
            assertFalse(sent.contains("FirstName &lt; LastName") || sent.contains("FirstName < LastName"), sent);
            assertEquals(List.of(List.of("Fischer"), List.of("Evans"), List.of("Baker")), rows(st.executeQuery(
                    "SELECT LastName FROM Contact WHERE (NOT FirstName < LastName OR LastName LIKE 'F%') AND FirstName IS NOT NULL"
                    + " ORDER BY LastName DESC")));
            assertEquals(List.of(List.of("3")), rows(st.executeQuery("SELECT COUNT(*) FROM Contact WHERE FirstName < LastName")));
            assertEquals(List.of(List.of("Cedar Bank"), List.of("Delta Tech")), rows(st.executeQuery(
                    "SELECT Name FROM Account WHERE REVERSE(Name) = 'knaB radeC' OR ENDSWITH(Name, 'tech') = 1 ORDER BY Name")));
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT Name FROM Account WHERE NOSUCHFN(Name) = 'x'"));
            assertTrue(e.getMessage().contains("The function 'NOSUCHFN' is not supported."), e.getMessage());
        } finally {
            Files.deleteIfExists(log);
        }
    }

    @Test
    void groupingAndOrderingDoneByTheDriver() throws SQLException {
        try (Connection conn = connect("ServerSideAggregation=false;")) {
            assertEquals(List.of(List.of("Energy", "2", "120")), rows(conn.createStatement().executeQuery(
                    "SELECT Industry, COUNT(Id) AS n, MAX(NumberOfEmployees) FROM Account GROUP BY Industry HAVING COUNT(Id) > 1")));
            List<List<String>> rows = rows(conn.createStatement().executeQuery(
                    "SELECT BillingCountry, SUM(NumberOfEmployees) FROM Account GROUP BY BillingCountry ORDER BY 2 DESC"));
            assertEquals(List.of(List.of("Switzerland", "300"), List.of("USA", "198"), List.of("Norway", "70")), rows);
            assertEquals(List.of(List.of("Acme Energy"), List.of("Delta Tech")), rows(conn.createStatement().executeQuery(
                    "SELECT Name FROM Account ORDER BY Description DESC LIMIT 2")));
            assertEquals(List.of(List.of("Delta Tech"), List.of("Cedar Bank")), rows(conn.createStatement().executeQuery(
                    "SELECT Name FROM Account ORDER BY REVERSE(Name) LIMIT 2")));
        }
    }

    @Test
    void scriptTablesAreFilteredAndGroupedByTheDriver() throws SQLException {
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("Account")), rows(st.executeQuery("SELECT TableName FROM sys_tables WHERE TableName LIKE 'Acc%'")));
            assertEquals(List.of(List.of("Industry")), rows(st.executeQuery(
                    "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Account' AND (ColumnName LIKE 'Indus%' OR ColumnName IS NULL)")));
            assertEquals(List.of(List.of("TABLE", "8")), rows(st.executeQuery(
                    "SELECT TableType, COUNT(*) FROM sys_tables GROUP BY TableType HAVING COUNT(*) > 4")));
        }
    }

    @Test
    void informationSchemaIsRefusedWithItsOwnMessage() throws SQLException {
        try (Connection conn = connect("")) {
            String sql = "SELECT * FROM INFORMATION_SCHEMA.TABLES";
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(sql));
            assertTrue(e.getMessage().contains("The SQL statement '" + sql + "' is not supported."), e.getMessage());
        }
    }

    @Test
    void joinWithoutRelationshipIsDoneByTheDriver() throws Exception {
        Path log = Files.createTempFile("driver", ".log");
        try (Connection conn = connect("Logfile=" + log + ";Verbosity=3;")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("Jung", "Energy")), rows(st.executeQuery(
                    "SELECT l.LastName, a.Industry FROM Lead l INNER JOIN Account a ON l.Company = a.Name")));
            assertEquals(List.of(Arrays.asList("Klein", null), List.of("Jung", "Energy"), Arrays.asList("Hansen", null)), rows(st.executeQuery(
                    "SELECT l.LastName, a.Industry FROM Lead l LEFT JOIN Account a ON l.Company = a.Name"
                    + " WHERE l.LastName > 'H' AND l.LastName <> 'Ito' ORDER BY l.LastName DESC")));
            assertTrue(Files.readString(log).contains("FROM Lead WHERE"), "the Lead filter is sent with its table");
            List<List<String>> counts = rows(st.executeQuery(
                    "SELECT a.Industry, COUNT(l.Id) FROM Lead l RIGHT JOIN Account a ON l.Company = a.Name GROUP BY a.Industry"));
            assertEquals(5, counts.size(), counts.toString());
            assertTrue(counts.contains(List.of("Energy", "1")) && counts.contains(List.of("Banking", "0")), counts.toString());
            List<List<String>> labels = rows(st.executeQuery("SELECT a.Name, p.PickList_Label FROM Account a INNER JOIN PickListValues p"
                    + " ON a.Industry = p.PickList_Value WHERE p.TableName = 'Account' AND p.ColumnName = 'Industry'"));
            assertEquals(6, labels.size(), labels.toString());
            assertTrue(labels.contains(List.of("Cedar Bank", "Banking")), labels.toString());
        } finally {
            Files.deleteIfExists(log);
        }
    }

    @Test
    void joinWithAFunctionSoqlRefusesIsDoneByTheDriver() throws SQLException {
        try (Connection conn = connect("")) {
            assertEquals(List.of(List.of("Jung", "Acme")), rows(conn.createStatement().executeQuery(
                    "SELECT l.LastName, LEFT(a.Name, 4) FROM Lead l JOIN Account a ON l.Company = a.Name")));
        }
    }

    @Test
    void groupKeysAndItemsThatAreFunctionsAreComputedOnEachRow() throws SQLException {
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("U", "3"), List.of("N", "2"), List.of("S", "1")), rows(st.executeQuery(
                    "SELECT LEFT(BillingCountry, 1) AS c, COUNT(*) AS n FROM Account GROUP BY LEFT(BillingCountry, 1) ORDER BY 2 DESC")));
            assertEquals(List.of(List.of("Agriculture", "Agr", "1"), List.of("Energy", "Ene", "1"), List.of("Technology", "Tec", "1")),
                    rows(st.executeQuery("SELECT Industry, LEFT(Industry, 3), COUNT(*) FROM Account WHERE BillingCity < BillingCountry"
                    + " GROUP BY Industry ORDER BY Industry")));
        }
    }

    @Test
    void havingAndOrderByTakeAggregatesOutsideTheSelectList() throws SQLException {
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("N"), List.of("U")), rows(st.executeQuery("SELECT LEFT(BillingCountry, 1) AS c FROM Account"
                    + " GROUP BY LEFT(BillingCountry, 1) HAVING COUNT(*) > 1 ORDER BY COUNT(*)")));
            assertEquals(List.of(List.of("B"), List.of("C"), List.of("D"), List.of("E"), List.of("F")), rows(st.executeQuery(
                    "SELECT LEFT(Name, 1) AS l FROM Account GROUP BY LEFT(Name, 1) HAVING MAX(Name) > 'B'")));
        }
    }

    @Test
    void aggregatesTheServiceSendsSortAsNumbers() throws SQLException {
        try (Connection conn = connect("")) {
            assertEquals(List.of(List.of("Closed Lost", "500000"), List.of("Prospecting", "250000"), List.of("Closed Won", "120000"),
                    List.of("Negotiation/Review", "80000.5"), Arrays.asList("Qualification", null)), rows(conn.createStatement().executeQuery(
                    "SELECT StageName, SUM(Amount) s FROM Opportunity GROUP BY StageName ORDER BY s DESC")));
        }
    }

    @Test
    void maxRowsAndSetMaxRowsLimitTheRows() throws SQLException {
        String names = "SELECT Name FROM Account ORDER BY Name";
        String groups = "SELECT BillingCountry, COUNT(*) FROM Account GROUP BY BillingCountry";
        try (Connection conn = connect("MaxRows=2;")) {
            Statement st = conn.createStatement();
            assertEquals(List.of(List.of("Acme Energy"), List.of("Bluewater Power")), rows(st.executeQuery(names)));
            assertEquals(3, rows(st.executeQuery(groups)).size());
        }
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            st.setMaxRows(2);
            assertEquals(List.of(List.of("Acme Energy"), List.of("Bluewater Power")), rows(st.executeQuery(names)));
            assertEquals(2, rows(st.executeQuery(groups)).size());
            st.setMaxRows(0);
            assertEquals(6, rows(st.executeQuery(names)).size());
        }
    }
}
