package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthJobTest extends StandInJobs {
    static final String APP = "OAuthClientId=3MVGstandinApp;OAuthClientSecret=standin-app-secret;CallbackURL=http://localhost:33333/cb;";

    /** A connection of the app with the stand-in's OAuth URLs and no sign-in of its own. */
    static Connection oauth(String more) throws SQLException {
        return DriverManager.getConnection("jdbc:salesforce:AuthScheme=OAuth;" + APP + "SSLServerCert=" + standIn.getCertPath()
                + ";OAuthAuthorizationURL=http://127.0.0.1:" + standIn.getHttpPort() + "/services/oauth2/authorize"
                + ";OAuthAccessTokenURL=https://127.0.0.1:" + standIn.getHttpsPort() + "/services/oauth2/token;" + more);
    }

    /** What the browser does with the authorize URL: signs the user in and follows nothing. */
    static String signInAt(String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) URI.create(url).toURL().openConnection();
        h.setInstanceFollowRedirects(false);
        h.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin@example.com:admin-pass".getBytes()));
        assertEquals(302, h.getResponseCode());
        return h.getHeaderField("Location");
    }

    /** A token the password grant gives (GetOAuthAccessToken's column). */
    static String passwordGrant(String column) throws SQLException {
        try (Connection conn = connect(APP + "OAuthAccessTokenURL=https://127.0.0.1:" + standIn.getHttpsPort() + "/services/oauth2/token")) {
            return exec(conn, "EXEC GetOAuthAccessToken @GrantType = 'PASSWORD'").getString(column);
        }
    }

    static ResultSet exec(Connection conn, String sql) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void codeFlowGivesTokensAndRefreshes() throws Exception {
        try (Connection conn = oauth("")) {
            String url = exec(conn, "EXEC GetOAuthAuthorizationUrl").getString("Url");
            assertTrue(url.contains("client_id=3MVGstandinApp&redirect_uri=http%3A%2F%2Flocalhost%3A33333%2Fcb&code_challenge="), url);
            assertTrue(url.endsWith("&code_challenge_method=S256"), url);
            String callback = signInAt(url);
            String code = URLDecoder.decode(callback.substring(callback.indexOf("code=") + 5), StandardCharsets.UTF_8);
            ResultSet tokens = exec(conn, "EXEC GetOAuthAccessToken @Verifier = '" + code + "'");
            String access = tokens.getString("OAuthAccessToken");
            String refresh = tokens.getString("OAuthRefreshToken");
            assertEquals("http://127.0.0.1:" + standIn.getHttpPort(), tokens.getString("OAuthServerUrl"));
            assertNotNull(refresh);
            String renewed = exec(conn, "EXEC RefreshOAuthAccessToken @OAuthRefreshToken = '" + refresh + "'").getString("OAuthAccessToken");
            assertNotEquals(access, renewed);
            try (Connection again = oauth("OAuthAccessToken=" + renewed + ";OAuthServerURL=" + tokens.getString("OAuthServerUrl") + ";APIVersion=51.0")) {
                assertEquals(2, rows(again.createStatement().executeQuery("SELECT Name FROM Account WHERE Industry = 'Energy'")).size());
            }
        }
    }

    @Test
    void signedInCallsTakeTheDefaultApiVersion() throws Exception {
        String token = passwordGrant("OAuthAccessToken");
        String signedIn = "OAuthAccessToken=" + token + ";OAuthServerURL=http://127.0.0.1:" + standIn.getHttpPort() + ";";
        String select = "SELECT Name FROM Account WHERE Industry = 'Energy'";
        try (Connection soap = oauth(signedIn); Connection bulk = oauth(signedIn + "UseBulkAPI=true")) {
            assertEquals(2, rows(soap.createStatement().executeQuery(select)).size());
            assertEquals(2, rows(bulk.createStatement().executeQuery(select)).size());
        }
    }

    @Test
    void refreshKeepsTheTokensInTheSettingsFile(@TempDir Path dir) throws Exception {
        String refresh = passwordGrant("OAuthRefreshToken");
        Path file = dir.resolve("OAuthSettings.txt");
        String settings = "InitiateOAuth=REFRESH;OAuthSettingsLocation=" + file + ";";
        String select = "SELECT Name FROM Account WHERE Industry = 'Energy'";
        try (Connection conn = oauth(settings + "OAuthRefreshToken=" + refresh)) {
            assertEquals(2, rows(conn.createStatement().executeQuery(select)).size());
        }
        String kept = Files.readString(file);
        assertTrue(kept.contains("OAuthAccessToken=") && kept.contains("OAuthRefreshToken=" + refresh), kept);
        try (Connection conn = oauth(settings)) {
            assertEquals(2, rows(conn.createStatement().executeQuery(select)).size());
        }
        assertEquals(kept, Files.readString(file));
    }

    @Test
    void expiredKeptTokenIsRefreshedWithTheKeptRefreshToken(@TempDir Path dir) throws Exception {
        String refresh = passwordGrant("OAuthRefreshToken");
        Path file = dir.resolve("OAuthSettings.txt");
        String select = "SELECT Name FROM Account WHERE Industry = 'Energy'";
        standIn.setSessionSeconds(1);
        try {
            try (Connection conn = oauth("InitiateOAuth=GETANDREFRESH;OAuthSettingsLocation=" + file + ";OAuthRefreshToken=" + refresh)) {
                assertEquals(2, rows(conn.createStatement().executeQuery(select)).size());
            }
            for (String initiate : new String[] {"GETANDREFRESH", "REFRESH"}) {
                String kept = Files.readString(file);
                Thread.sleep(1200);
                try (Connection conn = oauth("InitiateOAuth=" + initiate + ";OAuthSettingsLocation=" + file)) {
                    assertEquals(2, rows(conn.createStatement().executeQuery(select)).size());
                }
                String renewed = Files.readString(file);
                assertNotEquals(kept, renewed);
                assertTrue(renewed.contains("OAuthRefreshToken=" + refresh), renewed);
            }
            Files.writeString(file, Files.readString(file).replace(refresh, "wrong"));
            Thread.sleep(1200);
            try (Connection conn = oauth("InitiateOAuth=REFRESH;OAuthSettingsLocation=" + file)) {
                SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(select));
                assertTrue(e.getMessage().contains("expired access/refresh token"), e.getMessage());
            }
        } finally {
            standIn.setSessionSeconds(7200);
        }
    }

    @Test
    void expiredKeptTokenIsRefreshedWhateverTheFirstStatement(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("OAuthSettings.txt");
        try (Connection conn = oauth("InitiateOAuth=REFRESH;OAuthSettingsLocation=" + file + ";OAuthRefreshToken=" + passwordGrant("OAuthRefreshToken"))) {
            assertTrue(conn.getMetaData().getColumns(null, null, "Account", "Name").next());
        }
        standIn.setSessionSeconds(1);
        try {
            for (String first : new String[] {"INSERT INTO Account (Name) VALUES ('Kept Co')", "SELECT * FROM sys_tables", null}) {
                String kept = Files.readString(file);
                Thread.sleep(1200);
                try (Connection conn = oauth("InitiateOAuth=GETANDREFRESH;OAuthSettingsLocation=" + file)) {
                    Statement stmt = conn.createStatement();
                    assertTrue(first == null ? conn.getMetaData().getColumns(null, null, "Account", "Name").next()
                            : stmt.execute(first) ? stmt.getResultSet().next() : stmt.getUpdateCount() == 1, first);
                }
                assertNotEquals(kept, Files.readString(file));
            }
        } finally {
            standIn.setSessionSeconds(7200);
        }
    }

    @Test
    void metadataCallsGoToTheInstanceOfATokenSignIn(@TempDir Path dir) throws Exception {
        String token = "OAuthAccessToken=" + passwordGrant("OAuthAccessToken") + ";OAuthServerURL=http://127.0.0.1:" + standIn.getHttpPort();
        String jwt = "AuthScheme=OAuthJWT;OAuthJWTCertType=PEMKEY_FILE;OAuthJWTIssuer=3MVGstandinApp;OAuthJWTSubject=admin@example.com;OAuthJWTCert="
                + Path.of(standIn.getCertPath()).resolveSibling("jwt-key.pem");
        for (String signIn : new String[] {token, jwt}) {
            try (Connection conn = oauth(signIn)) {
                ResultSet rs = exec(conn, "EXEC MetadataRetrieve @SinglePackage='true', @SpecificFiles='objects/Account.object', @DownloadLocation='" + dir + "'");
                try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(rs.getString("FullPath"))) {
                    assertNotNull(zip.getEntry("unpackaged/package.xml"));
                }
            }
        }
    }

    @Test
    void getAndRefreshWaitsForTheBrowserCallback(@TempDir Path dir) throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path log = dir.resolve("driver.log");
        FutureTask<Integer> select = new FutureTask<Integer>(() -> {
            try (Connection conn = oauth("InitiateOAuth=GETANDREFRESH;OAuthSettingsLocation=memory://browser;Logfile=" + log
                    + ";CallbackURL=http://127.0.0.1:" + port + "/cb")) {
                return rows(conn.createStatement().executeQuery("SELECT Name FROM Account WHERE Industry = 'Energy'")).size();
            }
        });
        new Thread(select).start();
        String url = null;
        for (int i = 0; i < 100 && url == null; i++) {
            Thread.sleep(100);
            Matcher m = Pattern.compile("http\\S+/authorize\\S+").matcher(Files.exists(log) ? Files.readString(log) : "");
            url = m.find() ? m.group() : null;
        }
        String callback = signInAt(url);
        assertEquals(200, ((HttpURLConnection) URI.create(callback).toURL().openConnection()).getResponseCode());
        assertEquals(2, select.get(30, TimeUnit.SECONDS));
    }

    @Test
    void jwtBearerSignsInWithTheCertificateKey() throws Exception {
        String jwt = "AuthScheme=OAuthJWT;OAuthJWTCertType=PEMKEY_FILE;OAuthJWTIssuer=3MVGstandinApp;OAuthJWTCert="
                + Path.of(standIn.getCertPath()).resolveSibling("jwt-key.pem") + ";OAuthJWTSubject=";
        try (Connection conn = oauth(jwt + "sales@example.com")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT Username FROM User WHERE Id = '005000000000002AAA'");
            assertEquals("sales@example.com", rows(rs).get(0).get(0));
        }
        try (Connection conn = oauth(jwt + "nobody@example.com")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT Name FROM Account"));
            assertTrue(e.getMessage().contains("invalid assertion"), e.getMessage());
        }
    }

    @Test
    void identityProvidersSignInThroughASamlAssertion() throws Exception {
        String idp = "http://127.0.0.1:" + standIn.getHttpPort() + "/idp/";
        String sso = "SSOProperties=\"SSOUser=admin@example.com;Resource=https://127.0.0.1:" + standIn.getHttpsPort() + ";SSOPassword=";
        try (Connection conn = oauth("AuthScheme=OKTA;SSOLoginURL=" + idp + "okta/login;SSOExchangeUrl=" + idp + "okta/token;" + sso + "admin-pass\"")) {
            assertEquals(2, rows(conn.createStatement().executeQuery("SELECT Name FROM Account WHERE Industry = 'Energy'")).size());
        }
        try (Connection conn = oauth("AuthScheme=ADFS;SSOExchangeUrl=" + idp + "adfs/token;" + sso + "admin-pass;IdpUrl=" + idp + "adfs/login\"")) {
            assertEquals(2, rows(conn.createStatement().executeQuery("SELECT Name FROM Account WHERE Industry = 'Energy'")).size());
        }
        try (Connection conn = oauth("AuthScheme=OneLogin;SSOLoginURL=" + idp + "onelogin/login;SSOExchangeUrl=" + idp + "onelogin/token;" + sso + "wrong\"")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT Name FROM Account"));
            assertTrue(e.getMessage().contains("SSO Login failed") && e.getMessage().contains("authentication failed"), e.getMessage());
        }
    }

    @Test
    void refusedGrantsEndInTheServiceError() throws Exception {
        try (Connection conn = oauth("InitiateOAuth=REFRESH;OAuthSettingsLocation=memory://bad;OAuthRefreshToken=wrong")) {
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT Name FROM Account"));
            assertTrue(e.getMessage().contains("expired access/refresh token"), e.getMessage());
        }
        String url;
        try (Connection conn = oauth("")) {
            url = exec(conn, "EXEC GetOAuthAuthorizationUrl").getString("Url");
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("EXEC RefreshOAuthAccessToken @OAuthRefreshToken = 'wrong'"));
            assertTrue(e.getMessage().contains("expired access/refresh token"), e.getMessage());
        }
        String callback = signInAt(url);
        try (Connection other = oauth("")) {
            SQLException e = assertThrows(SQLException.class, () -> other.createStatement().executeQuery(
                    "EXEC GetOAuthAccessToken @Verifier = '" + callback.substring(callback.indexOf("code=") + 5) + "'"));
            assertTrue(e.getMessage().contains("invalid code verifier"), e.getMessage());
        }
    }
}
