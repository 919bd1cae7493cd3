package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class SalesforceDriverTest {

    private static DriverPropertyInfo find(DriverPropertyInfo[] props, String name) {
        for (DriverPropertyInfo prop : props) {
            if (prop.name.equals(name)) {
                return prop;
            }
        }
        return null;
    }

    @Test
    void driverManagerFindsDriverAndListsProperties() throws SQLException {
        String url = "jdbc:salesforce:User=ann@example.com;Password=secret;APIVersion='50.0';UseSandbox=true";
        Driver driver = DriverManager.getDriver(url);
        assertTrue(driver instanceof SalesforceDriver);
        assertEquals(21, driver.getMajorVersion());

        Properties info = new Properties();
        info.setProperty("usesandbox", "false");
        DriverPropertyInfo[] props = driver.getPropertyInfo(url, info);
        assertEquals(SalesforceDriverInfo.getConnectionProperties().size(), props.length);
        assertEquals("ann@example.com", find(props, "User").value);
        assertEquals("50.0", find(props, "APIVersion").value);
        assertEquals("false", find(props, "UseSandbox").value, "info wins over the URL");
        assertEquals("", find(props, "Password").value, "a password is not echoed");
        assertArrayEquals(new String[] {"Auto", "Basic", "OAuth", "OAuthJWT", "OneLogin", "PingFederate", "OKTA", "ADFS", "AzureAD"},
                find(props, "AuthScheme").choices);
        assertEquals("Auto", find(props, "AuthScheme").value);
    }

    @Test
    void otherPrefixIsRefused() {
        assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:postgresql://localhost/db"));
        assertFalse(new SalesforceDriver().acceptsURL("jdbc:sales:User=a"));
    }
}
