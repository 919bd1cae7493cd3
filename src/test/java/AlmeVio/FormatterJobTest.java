package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatterJobTest extends StandInJobs {
    @TempDir
    Path dir;

    private void script(String table, String values) throws Exception {
        Files.writeString(dir.resolve(table + ".rsd"), "<api:script xmlns:api='http://script.example/ns?v1'>\n"
                + "  <api:info title='" + table + "'><attr name='Name'/><attr name='Industry'/><attr name='BillingCity'/></api:info>\n"
                + "  <api:set attr='OriginalTableName' value='Account'/>\n"
                + "  <api:script method='GET'>\n    <api:call op='salesforceadoSelect'>\n" + values
                + "      <api:push/>\n    </api:call>\n  </api:script>\n</api:script>");
    }

    @Test
    void scriptFormatsTheRowsItGets() throws Exception {
        script("Words", "      <api:set attr='Industry' value=\"[Name | regexmatch('^(\\w)(\\w+)', 0, '', 2)]\"/>\n"
                + "      <api:set attr='BillingCity' value=\"[Name | splittoken(' ', -1) | count('e')]|[Industry | isalpha('yes', 'no')]\"/>\n");
        try (Connection conn = connect("Location=" + dir)) {
            assertEquals(List.of(List.of("Acme Energy", "cme", "1|yes"), List.of("Bluewater Power", "luewater", "1|yes"),
                    List.of("Cedar Bank", "edar", "0|yes")),
                    rows(conn.createStatement().executeQuery("SELECT * FROM Words WHERE Name < 'D' ORDER BY Name")));
        }
    }

    @Test
    void missingValueIsFormattedAsEmpty() throws Exception {
        script("Gaps", "      <api:set attr='Industry' value=\"[BillingCity | nowhitespace()]|[BillingCity | count('e')]\"/>\n");
        try (Connection conn = connect("Location=" + dir)) {
            assertEquals(List.of(List.of("Delta Tech", "Austin|0", "Austin"), List.of("Evergreen Farms", "DesMoines|2", "Des Moines"),
                    Arrays.asList("Fjord Retail", "|0", null)),
                    rows(conn.createStatement().executeQuery("SELECT * FROM Gaps WHERE Name > 'D' ORDER BY Name")));
        }
    }

    @Test
    void formatterErrorsReachTheCaller() throws Exception {
        script("Bad", "      <api:set attr='Industry' value=\"[Name | splittoken(' ')]\"/>\n");
        script("Unknown", "      <api:set attr='Industry' value=\"[Name | nosuchformatter()]\"/>\n");
        try (Connection conn = connect("Location=" + dir)) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM Bad"));
            assertTrue(e.getMessage().contains("You must set two parameters."), e.getMessage());
            e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM Unknown"));
            assertTrue(e.getMessage().contains("'nosuchformatter' is not supported"), e.getMessage());
        }
    }
}
