/*
 * Holds the fixed description of a JDBC driver: naming constants, the table of connection
 * properties it accepts, lists of property keys that hold passwords, secrets and OAuth state, the
 * supported feature and operator lists, and a keyed lookup of product facts. Every member is
 * static and the class keeps no instance state; the operator array and the feature string are
 * built on their first request and then reused. The connection properties are written as one flat
 * run of strings, fourteen per property, and handed to PropertyTable, so the position of a string
 * inside its group is the only thing that gives it its meaning. Several lookups pass straight
 * through to LicenseManager, NodeIdProvider or DataTypes instead of computing a value here.
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares only static members, so callers reach everything through the class name and no instance
 * is needed.
 */
public class SalesforceDriverInfo {

    /**
     * Build number kept as text; getInfo("Version") returns a separate literal whose third dotted
     * part repeats this value, so changing one of them leaves the other as it was.
     */
    public static String BUILD_NUMBER = "7930";

    /**
     * Package name text; JAR_FILE_NAME below is this same text followed by .jar, but it is a
     * separate literal and does not follow changes made here.
     */
    public static String PACKAGE_NAME = "cdata.jdbc.salesforce";

    public static String PRODUCT_CODE = "RFRGV";

    /**
     * Data source name; getInfo("Datasource") reads this field at call time, so a value assigned
     * here is the one that lookup returns.
     */
    public static String PRODUCT_NAME = "Salesforce";

    /**
     * JDBC URL prefix in the jdbc:<subprotocol>: form, including the trailing colon.
     */
    public static String URL_PREFIX = "jdbc:salesforce:";

    public static String COMPANY_NAME = "Northwind Labs LLC";

    public static String COMPANY_WEBSITE = "www.northwind.example";

    public static String COPYRIGHT_NOTICE = "All rights reserved.";

    public static String JAR_FILE_NAME = "cdata.jdbc.salesforce.jar";

    /**
     * Keys of properties that hold passwords. FirewallPassword, OAuthJWTCertPassword, Password and
     * ProxyPassword are exactly the four entries tagged PASSWORD in the property table, while
     * OdaPassword and PWD are named only in this array; neither list is derived from the other.
     */
    private static String[] PASSWORD_PROPERTIES= new String[] {"FirewallPassword","OAuthJWTCertPassword","OdaPassword","Password","ProxyPassword","PWD"};

    /**
     * Keys of properties that hold secrets other than passwords. SecurityToken, OAuthClientSecret,
     * OAuthAccessToken, OAuthVerifier, OAuthRefreshToken and OAuthJWTCert are the six entries
     * tagged SENSITIVE in the property table; AccessToken, OAuthEncryptKey, OEMKey and PLI are
     * named only in this array.
     */
    private static String[] SECRET_PROPERTIES= new String[] {"AccessToken","OAuthAccessToken","OAuthClientSecret","OAuthEncryptKey","OAuthJWTCert","OAuthRefreshToken","OAuthVerifier","OEMKey","PLI","SecurityToken"};

    /**
     * Keys of OAuth state values. These five are exactly the table entries whose ninth field is
     * true, and two of them, OAuthAccessToken and OAuthRefreshToken, also appear in
     * SECRET_PROPERTIES.
     */
    private static String[] OAUTH_PROPERTIES= new String[] {"OAuthAccessToken","OAuthExpiresIn","OAuthRefreshToken","OAuthServerURL","OAuthTokenTimestamp"};

    /**
     * One-element array holding only the access token key, which is also the first key of
     * OAUTH_PROPERTIES.
     */
    private static String[] OAUTH_ACCESS_TOKEN_PROPERTIES= new String[] {"OAuthAccessToken"};

    /**
     * Stays null until the first getOperators call fills it; from then on that same array object
     * is returned.
     */
    private static String[] OPERATORS;

    /**
     * Stays null until the first getSupportedFeatures call assigns it; later calls return the
     * stored string.
     */
    private static String SUPPORTED_FEATURES;

    // Flattened property table: 14 consecutive entries describe one connection property.
    public static PropertyTable getConnectionProperties() {
        // Within each group of fourteen the fields run: display name, description, type (String,
        // Boolean or Integer), comma list of allowed values or empty, default as text, category
        // name, a flag that is true only for User, Password, Security Token and Use Sandbox, a
        // field that is empty in every entry, a flag true only for the five OAUTH_PROPERTIES keys,
        // a PASSWORD or SENSITIVE tag or empty, the property key, a number that rises within the
        // category, the category number, and a condition.
        List props = new ArrayList();
        // Entry 0 fills indices 0 to 13 and entry k fills 14k to 14k+13; Password is entry 2, so
        // its key sits at index 28+10=38. The 88 entries make 1232 strings, and adding or dropping
        // a single string shifts every later entry out of place, so an entry is only ever added or
        // removed as a whole group of fourteen.
        props.add("Auth Scheme");
        props.add("The type of authentication to use when connecting to Salesforce.");
        props.add("String");
        // Allowed values are one comma-separated string with no spaces; the default two lines
        // down, Auto, is the first of these nine choices.
        props.add("Auto,Basic,OAuth,OAuthJWT,OneLogin,PingFederate,OKTA,ADFS,AzureAD");
        props.add("Auto");
        props.add("Authentication");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("AuthScheme");
        // The Authentication group uses category number 1; its in-category numbers run 1, 5, 6, 7,
        // 8 over its five entries, rising in list order but with gaps.
        props.add("1");
        props.add("1");
        // An empty last field means this entry names no condition on any other property.
        props.add("");
        props.add("User");
        props.add("The Salesforce user account used to authenticate.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Authentication");
        // This flag is true for only four entries in the whole table, this one and the three that
        // follow it in the Authentication group.
        props.add("true");
        props.add("");
        props.add("false");
        props.add("");
        props.add("User");
        props.add("5");
        props.add("1");
        // Condition of the Key=Value form, tying this entry to the Basic choice of the AuthScheme
        // entry above. The table also uses Key=V1,V2 to list several values of one key and
        // Key=NotEmpty.
        props.add("AuthScheme=Basic");
        props.add("Password");
        props.add("The password used to authenticate the user.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Authentication");
        props.add("true");
        props.add("");
        props.add("false");
        // PASSWORD tag; this key is also listed in PASSWORD_PROPERTIES, and the two places are
        // separate literals.
        props.add("PASSWORD");
        props.add("Password");
        props.add("6");
        props.add("1");
        props.add("AuthScheme=Basic");
        props.add("Security Token");
        props.add("The security token used to authenticate access to the Salesforce account.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Authentication");
        props.add("true");
        props.add("");
        props.add("false");
        // SENSITIVE tag, the same tag given to every key of this table that also appears in
        // SECRET_PROPERTIES.
        props.add("SENSITIVE");
        props.add("SecurityToken");
        props.add("7");
        props.add("1");
        props.add("AuthScheme=Basic");
        props.add("Use Sandbox");
        props.add("A boolean determining if the connection should be made to a Salesforce sandbox account.");
        // Boolean defaults are stored as text in mixed case across the table: false here, true for
        // Server Side Aggregation, but False for Archive Mode, Proxy Auto Detect and Use
        // Connection Pooling, so a case-sensitive comparison would see them as different
        // spellings.
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Authentication");
        props.add("true");
        props.add("");
        props.add("false");
        props.add("");
        props.add("UseSandbox");
        props.add("8");
        props.add("1");
        props.add("");
        // The Connection group uses category number 2; category numbers rise through the whole
        // list, 1, 2, 5, 6, 10, 11, 20, 25, 26, 30, 35, 40 and finally 99 for Miscellaneous, and
        // entries of one category are always listed together.
        props.add("API Version");
        props.add("The version of the Salesforce API used.");
        props.add("String");
        props.add("");
        props.add("51.0");
        props.add("Connection");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("APIVersion");
        props.add("3");
        props.add("2");
        props.add("");
        props.add("Login URL");
        props.add("URL to the Salesforce server used for logging in.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Connection");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("LoginURL");
        props.add("4");
        props.add("2");
        props.add("");
        // The SSO group uses category number 5 and in-category numbers 8, 10 and 11, so a group
        // need not start at 1.
        props.add("SSO Login URL");
        props.add("The identity provider's login URL.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("SSO");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SSOLoginURL");
        props.add("8");
        props.add("5");
        // Multi-value condition: one key, one equals sign, then its values separated by commas,
        // here four AuthScheme values.
        props.add("AuthScheme=ADFS,Okta,OneLogin,PingFederate");
        props.add("SSO Properties");
        props.add("Additional properties required to connect to the identity provider in a semicolon-separated list.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("SSO");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SSOProperties");
        props.add("10");
        props.add("5");
        props.add("AuthScheme=ADFS,Okta,OneLogin,PingFederate");
        props.add("SSO Exchange Url");
        props.add("The url used for consuming the SAML response and exchanging it with Salesforce specific credentials.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("SSO");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SSOExchangeUrl");
        props.add("11");
        props.add("5");
        props.add("");
        // The Bulk API group uses category number 6; four of its later entries carry the condition
        // UseBulkAPI=True, which refers back to the key of this entry.
        props.add("Use Bulk API");
        props.add("Whether to use the synchronous SOAP API or the asynchronous Bulk API.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("BulkAPI");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("UseBulkAPI");
        props.add("1");
        props.add("6");
        props.add("");
        props.add("Bulk API Concurrency Mode");
        props.add("The concurrency mode for processing bulk rows with BULK API v1.");
        props.add("String");
        props.add("Serial,Parallel");
        props.add("Serial");
        props.add("BulkAPI");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("BulkAPIConcurrencyMode");
        props.add("3");
        props.add("6");
        props.add("BulkAPIVersion=v1");
        props.add("Bulk Page Size");
        props.add("The number of records to retrieve before returning results to the user when UseBulkAPI=true.");
        // Numbers are stored as text like every other field; the type field above says Integer and
        // the default is the string 2000.
        props.add("Integer");
        props.add("");
        props.add("2000");
        props.add("BulkAPI");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("BulkPageSize");
        props.add("4");
        props.add("6");
        props.add("UseBulkAPI=True");
        props.add("Bulk Polling Interval");
        props.add("The time interval in milliseconds between requests that check the availability of the bulk query response. The default value is 500 ms.");
        // Typed String although its default, 500, is a plain number; Bulk Query Timeout and
        // Session Timeout follow the same pattern with 25 and 10.
        props.add("String");
        props.add("");
        props.add("500");
        props.add("BulkAPI");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("BulkPollingInterval");
        props.add("5");
        props.add("6");
        props.add("UseBulkAPI=True");
        props.add("Bulk Query Timeout");
        props.add("The timeout in minutes for which the provider will wait for a bulk query response. The default value is 25 minutes.");
        props.add("String");
        props.add("");
        props.add("25");
        props.add("BulkAPI");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("BulkQueryTimeout");
        props.add("6");
        props.add("6");
        props.add("UseBulkAPI=True");
        props.add("Wait For Bulk Results");
        props.add("Whether to wait for bulk results when using the asynchronous API. Only active when UseBulkAPI is true.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("BulkAPI");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("WaitForBulkResults");
        props.add("7");
        props.add("6");
        props.add("UseBulkAPI=True");
        // The OAuth group uses category number 10 and holds 13 entries, with in-category numbers
        // from 1 up to 40.
        props.add("Initiate OAuth");
        props.add("Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.");
        props.add("String");
        // Three allowed values; OFF, the first, is also the default on the next line.
        props.add("OFF,GETANDREFRESH,REFRESH");
        props.add("OFF");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("InitiateOAuth");
        props.add("1");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Client Id");
        props.add("The client ID assigned when you register your application with an OAuth authorization server.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthClientId");
        props.add("3");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Client Secret");
        props.add("The client secret assigned when you register your application with an OAuth authorization server.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("SENSITIVE");
        props.add("OAuthClientSecret");
        props.add("4");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Access Token");
        props.add("The access token for connecting using OAuth.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        // Ninth field true; the same holds for OAuth Server URL, OAuth Refresh Token, OAuth
        // Expires In and OAuth Token Timestamp, and for no entry outside the OAuth group.
        props.add("true");
        props.add("SENSITIVE");
        props.add("OAuthAccessToken");
        props.add("5");
        props.add("10");
        // The condition keys on InitiateOAuth rather than AuthScheme, and REFRESH,OFF are two of
        // the three values that entry allows.
        props.add("InitiateOAuth=REFRESH,OFF");
        props.add("OAuth Settings Location");
        props.add("The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH. Alternatively, this can be held in memory by specifying a value starting with memory://.");
        props.add("String");
        props.add("");
        // Backslashes are doubled only for Java, so the stored default holds single backslashes,
        // and the %APPDATA% marker stays as literal text in the string.
        props.add("%APPDATA%\\Northwind\\Salesforce Data Provider\\OAuthSettings.txt");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthSettingsLocation");
        props.add("10");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("Callback URL");
        props.add("The OAuth callback URL to return to when authenticating. This value must match the callback URL you specify in your app settings.");
        props.add("String");
        props.add("");
        props.add("http://localhost:33333");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("CallbackURL");
        props.add("15");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Server URL");
        props.add("The server URL to use if authenticating with OAuth.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("true");
        props.add("");
        props.add("OAuthServerURL");
        props.add("17");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Authorization URL");
        props.add("The authorization URL for the OAuth service.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthAuthorizationURL");
        props.add("25");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Access Token URL");
        props.add("The URL to retrieve the OAuth access token from.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthAccessTokenURL");
        props.add("26");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Verifier");
        props.add("The verifier code returned from the OAuth authorization URL.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("SENSITIVE");
        props.add("OAuthVerifier");
        props.add("30");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Refresh Token");
        props.add("The OAuth refresh token for the corresponding OAuth access token.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("true");
        props.add("SENSITIVE");
        props.add("OAuthRefreshToken");
        props.add("36");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Expires In");
        props.add("The lifetime in seconds of the OAuth AccessToken.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("true");
        props.add("");
        props.add("OAuthExpiresIn");
        props.add("37");
        props.add("10");
        props.add("AuthScheme=OAuth");
        props.add("OAuth Token Timestamp");
        props.add("The Unix epoch timestamp in milliseconds when the current Access Token was created.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("OAuth");
        props.add("false");
        props.add("");
        props.add("true");
        props.add("");
        props.add("OAuthTokenTimestamp");
        props.add("40");
        props.add("10");
        props.add("AuthScheme=OAuth");
        // The JWT OAuth group uses category number 11 and numbers its six entries 1 to 6; its
        // condition covers the Auto choice of AuthScheme as well as OAuthJWT.
        props.add("OAuth JWT Cert");
        props.add("The JWT Certificate store.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("JWT OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("SENSITIVE");
        props.add("OAuthJWTCert");
        props.add("1");
        props.add("11");
        props.add("AuthScheme=Auto,OAuthJWT");
        props.add("OAuth JWT Cert Type");
        props.add("The type of key store containing the JWT Certificate.");
        props.add("String");
        // Sixteen key store types, listed without spaces; the default on the next line, USER, is
        // the first of them.
        props.add("USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB");
        props.add("USER");
        props.add("JWT OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthJWTCertType");
        props.add("2");
        props.add("11");
        props.add("AuthScheme=Auto,OAuthJWT");
        props.add("OAuth JWT Cert Password");
        props.add("The password for the OAuth JWT certificate.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("JWT OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("PASSWORD");
        props.add("OAuthJWTCertPassword");
        props.add("3");
        props.add("11");
        props.add("AuthScheme=Auto,OAuthJWT");
        props.add("OAuth JWT Cert Subject");
        props.add("The subject of the OAuth JWT certificate.");
        props.add("String");
        props.add("");
        props.add("*");
        props.add("JWT OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthJWTCertSubject");
        props.add("4");
        props.add("11");
        props.add("AuthScheme=Auto,OAuthJWT");
        props.add("OAuth JWT Issuer");
        props.add("The issuer of the Java Web Token.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("JWT OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthJWTIssuer");
        props.add("5");
        props.add("11");
        props.add("AuthScheme=Auto,OAuthJWT");
        props.add("OAuth JWT Subject");
        props.add("The user subject for which the application is requesting delegated access.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("JWT OAuth");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("OAuthJWTSubject");
        props.add("6");
        props.add("11");
        props.add("AuthScheme=Auto,OAuthJWT");
        // The SSL group holds this single entry, with category number 20 and in-category number 11
        // even though no other entry shares the group.
        props.add("SSL Server Cert");
        props.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("SSL");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SSLServerCert");
        props.add("11");
        props.add("20");
        props.add("");
        // The Firewall group uses category number 25. Its conditions form a chain: Firewall Server
        // depends on this entry's value, and Port, User and Password depend on Firewall Server
        // being non-empty.
        props.add("Firewall Type");
        props.add("The protocol used by a proxy-based firewall.");
        props.add("String");
        // Four allowed values; the default on the next line, NONE, is the first, and Firewall
        // Server's condition lists the other three.
        props.add("NONE,TUNNEL,SOCKS4,SOCKS5");
        props.add("NONE");
        props.add("Firewall");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("FirewallType");
        props.add("1");
        props.add("25");
        props.add("");
        props.add("Firewall Server");
        props.add("The name or IP address of a proxy-based firewall.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Firewall");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("FirewallServer");
        props.add("2");
        props.add("25");
        props.add("FirewallType=TUNNEL,SOCKS4,SOCKS5");
        props.add("Firewall Port");
        props.add("The TCP port for a proxy-based firewall.");
        props.add("Integer");
        props.add("");
        // Integer default stored as the text 0.
        props.add("0");
        props.add("Firewall");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("FirewallPort");
        props.add("3");
        props.add("25");
        props.add("FirewallServer=NotEmpty");
        props.add("Firewall User");
        props.add("The user name to use to authenticate with a proxy-based firewall.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Firewall");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("FirewallUser");
        props.add("4");
        props.add("25");
        props.add("FirewallServer=NotEmpty");
        props.add("Firewall Password");
        props.add("A password used to authenticate to a proxy-based firewall.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Firewall");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("PASSWORD");
        props.add("FirewallPassword");
        props.add("5");
        props.add("25");
        props.add("FirewallServer=NotEmpty");
        // The Proxy group uses category number 26, and its default False is capitalised, unlike
        // most Boolean defaults in the table. Proxy Server and Proxy Auth Scheme both depend on
        // this entry being false.
        props.add("Proxy Auto Detect");
        props.add("This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.");
        props.add("Boolean");
        props.add("");
        props.add("False");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxyAutoDetect");
        props.add("1");
        props.add("26");
        props.add("");
        props.add("Proxy Server");
        props.add("The hostname or IP address of a proxy to route HTTP traffic through.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxyServer");
        props.add("2");
        props.add("26");
        // Lower-case false in the condition, while the default two fields into this group's first
        // entry is written False.
        props.add("ProxyAutoDetect=false");
        props.add("Proxy Port");
        props.add("The TCP port the ProxyServer proxy is running on.");
        props.add("Integer");
        props.add("");
        props.add("80");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxyPort");
        props.add("3");
        props.add("26");
        props.add("ProxyServer=NotEmpty");
        props.add("Proxy Auth Scheme");
        props.add("The authentication type to use to authenticate to the ProxyServer proxy.");
        props.add("String");
        props.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
        props.add("BASIC");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxyAuthScheme");
        props.add("4");
        props.add("26");
        props.add("ProxyAutoDetect=false");
        props.add("Proxy User");
        props.add("A user name to be used to authenticate to the ProxyServer proxy.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxyUser");
        props.add("5");
        props.add("26");
        // Lists every ProxyAuthScheme value except NONE, five of the six allowed ones.
        props.add("ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY");
        props.add("Proxy Password");
        props.add("A password to be used to authenticate to the ProxyServer proxy.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("PASSWORD");
        props.add("ProxyPassword");
        props.add("6");
        props.add("26");
        props.add("ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY");
        props.add("Proxy SSL Type");
        props.add("The SSL type to use when connecting to the ProxyServer proxy.");
        props.add("String");
        props.add("AUTO,ALWAYS,NEVER,TUNNEL");
        props.add("AUTO");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxySSLType");
        props.add("7");
        props.add("26");
        props.add("ProxyServer=NotEmpty");
        props.add("Proxy Exceptions");
        props.add("A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Proxy");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ProxyExceptions");
        props.add("10");
        props.add("26");
        props.add("ProxyServer=NotEmpty");
        // The Logging group uses category number 30; Max Log File Size and Max Log File Count both
        // depend on this entry being non-empty.
        props.add("Logfile");
        props.add("A filepath which designates the name and location of the log file.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Logging");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Logfile");
        props.add("1");
        props.add("30");
        props.add("");
        props.add("Verbosity");
        props.add("The verbosity level that determines the amount of detail included in the log file.");
        props.add("String");
        props.add("");
        // Typed String although its default is the single digit 1.
        props.add("1");
        props.add("Logging");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Verbosity");
        props.add("5");
        props.add("30");
        props.add("");
        props.add("Log Modules");
        props.add("Core modules to be included in the log file.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Logging");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("LogModules");
        props.add("6");
        props.add("30");
        props.add("");
        props.add("Max Log File Size");
        props.add("A string specifying the maximum size in bytes for a log file (for example, 10 MB).");
        props.add("String");
        props.add("");
        // The default carries its unit inside the text, 100MB, so it is not a plain number even
        // though the description speaks of bytes.
        props.add("100MB");
        props.add("Logging");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("MaxLogFileSize");
        props.add("10");
        props.add("30");
        props.add("Logfile=NotEmpty");
        props.add("Max Log File Count");
        props.add("A string specifying the maximum file count of log files.");
        props.add("Integer");
        props.add("");
        // Integer default stored as the text -1; Max Rows uses the same default.
        props.add("-1");
        props.add("Logging");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("MaxLogFileCount");
        props.add("11");
        props.add("30");
        props.add("Logfile=NotEmpty");
        // The Schema group uses category number 35 and numbers its four entries 1 to 4.
        props.add("Location");
        props.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
        props.add("String");
        props.add("");
        // Same text as getDefaultLocation returns; the two are separate literals, so each has to
        // be changed on its own.
        props.add("%APPDATA%\\Northwind\\Salesforce Data Provider\\Schema");
        props.add("Schema");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Location");
        props.add("1");
        props.add("35");
        props.add("");
        props.add("Browsable Schemas");
        props.add("This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Schema");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("BrowsableSchemas");
        props.add("2");
        props.add("35");
        props.add("");
        props.add("Tables");
        props.add("This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Schema");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Tables");
        props.add("3");
        props.add("35");
        props.add("");
        props.add("Views");
        props.add("Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Schema");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Views");
        props.add("4");
        props.add("35");
        props.add("");
        // The Caching group uses category number 40 and in-category numbers 1, 3, 5, 10, 15, 16
        // and 20.
        props.add("Auto Cache");
        props.add("Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("AutoCache");
        props.add("1");
        props.add("40");
        props.add("");
        props.add("Cache Driver");
        props.add("The database driver to be used to cache data.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("CacheDriver");
        props.add("3");
        props.add("40");
        props.add("");
        props.add("Cache Connection");
        // The description mentions CacheProvider, a key that has no entry in this list; only the
        // text refers to it.
        props.add("The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("CacheConnection");
        props.add("5");
        props.add("40");
        props.add("");
        props.add("Cache Location");
        props.add("Specifies the path to the cache when caching to a file.");
        props.add("String");
        props.add("");
        props.add("%APPDATA%\\Northwind\\Salesforce Data Provider");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("CacheLocation");
        props.add("10");
        props.add("40");
        props.add("");
        props.add("Cache Tolerance");
        props.add("The tolerance for stale data in the cache specified in seconds when using AutoCache .");
        props.add("Integer");
        props.add("");
        props.add("600");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("CacheTolerance");
        props.add("15");
        props.add("40");
        props.add("");
        props.add("Offline");
        props.add("Use offline mode to get the data from the cache instead of the live source.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Offline");
        props.add("16");
        props.add("40");
        props.add("");
        props.add("Cache Metadata");
        props.add("This property determines whether or not to cache the table metadata to a file store.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Caching");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("CacheMetadata");
        props.add("20");
        props.add("40");
        props.add("");
        // The Miscellaneous group uses category number 99 and holds 23 entries, the most of any
        // group.
        props.add("All Or None");
        props.add("A boolean indicating if you would like all inserts, updates, or deletes to fail in a request if even a single record fails.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("AllOrNone");
        // Empty in-category number; all 23 Miscellaneous entries leave this field blank, while
        // every entry of the other groups fills it.
        props.add("");
        props.add("99");
        props.add("UseBulkAPI=False");
        props.add("Archive Mode");
        props.add("Boolean indicating whether to include deleted and archived records with a standard SELECT query.");
        props.add("Boolean");
        props.add("");
        props.add("False");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ArchiveMode");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Connection Life Time");
        props.add("The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.");
        props.add("Integer");
        props.add("");
        props.add("0");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ConnectionLifeTime");
        props.add("");
        props.add("99");
        // Points at UseConnectionPooling, an entry defined further down this list, so a condition
        // may refer forward as well as back; Pool Idle Timeout, Max Size, Min Size and Wait Time
        // carry the same condition.
        props.add("UseConnectionPooling=true");
        props.add("Connect On Open");
        props.add("This property species whether to connect to the Salesforce when the connection is opened.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ConnectOnOpen");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Continue On Alter Exception");
        props.add("Whether you want to continue after a ALTER statement has failed.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ContinueOnAlterException");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Filter Scope");
        props.add("Optional scope to limit the records returned from queries.");
        props.add("String");
        // Eight allowed values with no spaces; None, the first, is the default on the next line.
        props.add("None,Delegated,Everything,Mine,MineAndMyGroups,My_Territory,My_Team_Territory,Team");
        props.add("None");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("FilterScope");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Include Metadata Description");
        props.add("Set this property to a value other than NONE if you want to retrieve the descriptions for columns, tables or both of them from the Metadata API.");
        props.add("String");
        // NONE is written in capitals while the other three values use mixed case; the default on
        // the next line matches the capitalised spelling.
        props.add("NONE,Columns,Tables,TablesAndColumns");
        props.add("NONE");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("IncludeMetadataDescription");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Max Rows");
        props.add("Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.");
        props.add("Integer");
        props.add("");
        props.add("-1");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("MaxRows");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Other");
        props.add("These hidden properties are used only in specific use cases.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Other");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Pool Idle Timeout");
        props.add("The allowed idle time for a connection before it is closed.");
        props.add("Integer");
        props.add("");
        props.add("60");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("PoolIdleTimeout");
        props.add("");
        props.add("99");
        props.add("UseConnectionPooling=true");
        props.add("Pool Max Size");
        props.add("The maximum connections in the pool.");
        props.add("Integer");
        props.add("");
        props.add("100");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("PoolMaxSize");
        props.add("");
        props.add("99");
        props.add("UseConnectionPooling=true");
        props.add("Pool Min Size");
        props.add("The minimum number of connections in the pool.");
        props.add("Integer");
        props.add("");
        props.add("1");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("PoolMinSize");
        props.add("");
        props.add("99");
        props.add("UseConnectionPooling=true");
        props.add("Pool Wait Time");
        props.add("The max seconds to wait for an available connection.");
        props.add("Integer");
        props.add("");
        props.add("60");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("PoolWaitTime");
        props.add("");
        props.add("99");
        props.add("UseConnectionPooling=true");
        props.add("Pseudo Columns");
        props.add("This property indicates whether or not to include pseudo columns as columns to the table.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("PseudoColumns");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Readonly");
        props.add("You can use this property to enforce read-only access to Salesforce from the provider.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Readonly");
        props.add("");
        props.add("99");
        props.add("");
        props.add("RTK");
        props.add("The runtime key used for licensing.");
        props.add("String");
        props.add("");
        props.add("");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("RTK");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Server Side Aggregation");
        props.add("A boolean determining if server side aggregation should be used.");
        props.add("Boolean");
        props.add("");
        props.add("true");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("ServerSideAggregation");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Session Timeout");
        props.add("The time in minutes for which a Salesforce login session is reused.");
        props.add("String");
        props.add("");
        props.add("10");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SessionTimeout");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Skip Formula Fields");
        props.add("Set to true if formula fields should be skipped when listing columns.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SkipFormulaFields");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Support Enhanced SQL");
        props.add("This property enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.");
        props.add("Boolean");
        props.add("");
        props.add("true");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("SupportEnhancedSQL");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Timeout");
        props.add("The value in seconds until the timeout error is thrown, canceling the operation.");
        props.add("Integer");
        props.add("");
        props.add("60");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("Timeout");
        props.add("");
        props.add("99");
        props.add("");
        // The key that five pooling entries above name in their conditions, defined here near the
        // end of the list.
        props.add("Use Connection Pooling");
        props.add("This property enables connection pooling.");
        props.add("Boolean");
        props.add("");
        props.add("False");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("UseConnectionPooling");
        props.add("");
        props.add("99");
        props.add("");
        props.add("Use Display Names");
        props.add("Boolean determining if the display names for the columns should be used instead of the API names.");
        props.add("Boolean");
        props.add("");
        props.add("false");
        props.add("Miscellaneous");
        props.add("false");
        props.add("");
        props.add("false");
        props.add("");
        props.add("UseDisplayNames");
        props.add("");
        props.add("99");
        // Closing string of the 88th and last entry; the list now holds 1232 strings, a whole
        // multiple of fourteen.
        props.add("");
        // Copies the list into a String[] of exactly props.size() elements and passes it to
        // PropertyTable; the cast is needed because props is a raw List, whose toArray is typed to
        // return Object[].
        return new PropertyTable((String[])props.toArray(new String[props.size()]));
    }

    /**
     * Forwards the name to DataTypes.find unchanged and returns whatever that call gives back.
     */
    public static DataType findDataType(String name) {
        return DataTypes.find(name);
    }

    /**
     * Returns the static array itself, not a copy, so a caller that writes into it changes what
     * every later caller sees; the three getters below return their arrays in the same way.
     */
    public static String[] getPasswordProperties() {
        return PASSWORD_PROPERTIES;
    }

    public static String[] getSecretProperties() {
        return SECRET_PROPERTIES;
    }

    public static String[] getOAuthProperties() {
        return OAUTH_PROPERTIES;
    }

    public static String[] getOAuthAccessTokenProperties() {
        return OAUTH_ACCESS_TOKEN_PROPERTIES;
    }

    /**
     * Applies the setting string to a newly created ConfigSettings instance and only then sets the
     * static FipsConfig flag, so if apply throws the flag keeps its previous value.
     */
    public static void enableFipsMode() {
        (new ConfigSettings()).apply("UseFIPSCompliantAPI=true");
        FipsConfig.fipsEnabled = true;
    }

    public static String getSupportedFeatures() {
        // First call assigns the string and later calls skip this branch; the string is only ever
        // assigned, never changed afterwards.
        if (SUPPORTED_FEATURES == null) {
            // 33 lower-case feature names, each followed by a comma including the last; since
            // joins appears inside innerjoins and outerjoins, insert inside bulkinsert and count
            // inside countdistinct, a plain substring search for a short name can match a longer
            // one.
            SUPPORTED_FEATURES = "oauth,limit,assignedid,joins,innerjoins,outerjoins,bulkinsert,bulkupdate,bulkdelete,bulkupsert,groupby,having,orderby,count,countdistinct,avg,max,min,sum,getdeleted,foreignkeys,like,transactions,select,insert,update,upsert,delete,replicate,subqueries,create,drop,alter,";
        }

        return SUPPORTED_FEATURES;
    }

    public static String[] getOperators() {
        // Built on the first call only; later calls return the same array without rebuilding it.
        if (OPERATORS == null) {
            List operators = new ArrayList();
            operators.add("=");
            operators.add(">");
            operators.add("<");
            operators.add(">=");
            operators.add("<=");
            operators.add("<>");
            operators.add("!=");
            operators.add("LIKE");
            // Multi-word operators such as NOT LIKE and IS NOT NULL are single entries, so the
            // array holds 15 strings, not one per word.
            operators.add("NOT LIKE");
            operators.add("IS NULL");
            operators.add("IS NOT NULL");
            operators.add("IN");
            operators.add("NOT IN");
            operators.add("AND");
            operators.add("OR");
            // Passing a zero-length array lets toArray allocate one of the right size, 15 here;
            // the cast is needed because the list is a raw List.
            OPERATORS = (String[])operators.toArray(new String[0]);
        }

        return OPERATORS;
    }

    /**
     * Compares key with each known name in turn, ignoring case, and returns at the first match, so
     * getInfo("version") and getInfo("VERSION") give the same result. A key that matches none
     * falls to the final branch and yields null, and so does a null key, because
     * equalsIgnoreCase(null) is false.
     */
    public static String getInfo(String key) {
        if ("Product".equalsIgnoreCase(key)) {
            return "Northwind JDBC Driver for Salesforce 2021";
        } else if ("Edition".equalsIgnoreCase(key)) {
            return "JDBC";
        } else if ("Version".equalsIgnoreCase(key)) {
            // Third dotted part repeats BUILD_NUMBER, held as a separate literal.
            return "21.0.7930.0";
        } else if ("Datasource".equalsIgnoreCase(key)) {
            return PRODUCT_NAME;
        } else if ("NodeId".equalsIgnoreCase(key)) {
            // Result comes from NodeIdProvider unchanged; nothing is computed here.
            return NodeIdProvider.LIC_GETNODEID();
        } else if ("HelpURL".equalsIgnoreCase(key)) {
            return "https://cdn.northwind.example/help/RFG/jdbc/default.htm";
        } else if ("SKU".equalsIgnoreCase(key)) {
            return "RFG";
        } else if ("Lang".equalsIgnoreCase(key)) {
            return "en";
        } else if ("License".equalsIgnoreCase(key)) {
            // License description comes straight from LicenseManager.
            return LicenseManager.getLicenseDesc();
        } else if ("Location".equalsIgnoreCase(key)) {
            // Path part of the URL of the code source from which this class was loaded, found
            // through its protection domain.
            return SalesforceDriverInfo.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        } else if ("Environment".equalsIgnoreCase(key)) {
            // Reports the java.version system property of the running JVM, not a value fixed in
            // this class.
            return System.getProperty("java.version");
        } else if ("DataSyncVersion".equalsIgnoreCase(key)) {
            return "Professional";
        } else if ("DataSyncCategory".equalsIgnoreCase(key)) {
            return "Source";
        } else if ("AppCfg".equalsIgnoreCase(key)) {
            return "OAUTH_WEB";
        } else if ("DefaultLocation".equalsIgnoreCase(key)) {
            // Same text as the default of the Location connection property.
            return getDefaultLocation();
        } else if ("EnterpriseHubVersion".equalsIgnoreCase(key)) {
            return "Standard";
        } else if ("RealDB".equalsIgnoreCase(key)) {
            // Returned as the string false, not as a Boolean.
            return "false";
        } else if ("MarketingCategory".equalsIgnoreCase(key)) {
            return "crmerp";
        } else if ("SNO".equalsIgnoreCase(key)) {
            try {
                // Passes null for all three array arguments and returns the serial number text
                // LicenseManager produces.
                return LicenseManager.getSerialNumber((boolean[])null, (boolean[])null, (int[])null);
            } catch (Exception e) {
                // Any exception becomes a null result, the same value an unknown key returns, so
                // the two cases look alike to a caller.
                return null;
            }
        } else {
            return null;
        }
    }

    public static String getInfoAt(int index) {
        return null;
    }

    /**
     * Returns whatever instance LicenseManager.getTelemetryInstance gives; this class keeps no
     * reference to it.
     */
    public static Telemetry getTelemetry() {
        return LicenseManager.getTelemetryInstance();
    }

    /**
     * Used by getInfo("DefaultLocation"); the text equals the Location property default, but the
     * two are separate literals.
     */
    private static String getDefaultLocation() {
        return "%APPDATA%\\Northwind\\Salesforce Data Provider\\Schema";
    }
}
