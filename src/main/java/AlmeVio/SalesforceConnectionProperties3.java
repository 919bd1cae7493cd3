/*
 * Supplies the connection-property catalogue for a Salesforce driver through
 * ConnectionPropertyProvider as one flat String array, which getDriverProperties rebuilds on each
 * call. Every property takes fifteen consecutive strings, so a consumer walks the array in steps
 * of fifteen to rebuild records. Records refer to one another: a condition slot names another
 * property in the same list and the values it must hold. For example, ProxyUser and ProxyPassword
 * require ProxyAuthScheme to be any of its allowed values except NONE, and BulkAPIConcurrencyMode
 * requires BulkAPIVersion=v1, whose own allowed list is v1,v2.
 */
package AlmeVio;

/**
 * Has no fields, so instances share no state and calls may come in any order. Record k starts at
 * index 15*k. AuthScheme is the fourth record (k = 3), so its name is at index 45, its default
 * Basic at 48 and its allowed list Auto,Basic,OAuth,... at 49. Inserting or removing a single
 * string anywhere shifts every later record out of step, so entries must always be added or
 * removed fifteen at a time.
 */
class SalesforceConnectionProperties3 implements ConnectionPropertyProvider {

  /**
   * Slots per record, counting from one: 1 the property name; 2 a spaced display form of it; 3 a
   * type word, boolean, String or int; 4 the default as text; 5 a comma-separated list of allowed
   * values, or empty; 6 a description; 7 "true" or "false", true for example on AuthScheme, User,
   * Password and SecurityToken; 8 a group label such as Authentication, OAuth or Proxy, empty when
   * ungrouped. Boolean defaults appear as true, True, false, False or empty, so their casing
   * varies. Because all entries are literals, no slot is ever null.
   */
  @Override
  public String[] getDriverProperties() {
    // The name is read once and tested against "Unix" first and then "Mac". Because of the
    // else-if, a name that matches both goes only to the Unix branch.
    String osName = PlatformUtils.getOsName();
    int unixFlag = 0;
    int macFlag = 0;
    // the platform checks do not change the returned list
    if (PlatformUtils.matches("Unix", osName)) {
      int matched = 1;
    } else if (PlatformUtils.matches("Mac", osName)) {
      int matched = 1;
    }

    // Slots 9 to 15: 9 is "true" for AllOrNone through WaitForBulkResults, which carry
    // descriptions, and "false" for every later record, whose description is empty. 10 is
    // PASSWORD, SENSITIVE or empty. 11 is a position within the group. 12 is a numeric group code
    // that pairs with slot 8, for example 1 Authentication, 6 BulkAPI, 10 OAuth, 26 Proxy and 40
    // Caching, with 99 or empty when there is no group. 13 is a condition, Name=v1,v2 or
    // Name=NotEmpty. 14 is "true" only on five OAuth token records. 15 is a tag such as MULTILINE
    // or FILESELECTOR.
    return new String[] {
      "AllOrNone", "All Or None", "boolean", "false", "",
      "A boolean indicating if you would like all inserts, updates, or deletes to fail in a request if even a single record fails.",
      "false", "", "true", "", "", "99", "UseBulkAPI=False", "", "",

      "APIVersion", "API Version", "String", "51.0", "",
      "The version of the Salesforce API used.", "false", "Connection", "true", "","3","2", "", "","ASTERIABASIC",

      "ArchiveMode", "Archive Mode", "boolean", "False", "",
      "Boolean indicating whether to include deleted and archived records with a standard SELECT query.", "false", "", "true", "", "", "99", "", "", "",

      "AuthScheme", "Auth Scheme", "String", "Basic", "Auto,Basic,OAuth,OAuthJWT,OneLogin,PingFederate,OKTA,ADFS,AzureAD",
      "The type of authentication to use when connecting to Salesforce.", "true", "Authentication", "true", "", "1", "1", "", "", "",

      "BrowsableSchemas", "Browsable Schemas", "String", "", "",
      "This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.",
      "false", "Schema", "true","","2", "35", "", "", "",

      "BulkAPIConcurrencyMode", "Bulk API Concurrency Mode", "String", "Serial", "Serial,Parallel",
      "The concurrency mode for processing bulk rows with BULK API v1.", "false", "BulkAPI","true", "","3","6", "BulkAPIVersion=v1","","",

      "BulkPageSize", "Bulk Page Size", "int", "2000", "",
      "The number of records to retrieve before returning results to the user when UseBulkAPI=true.", "false", "BulkAPI", "true", "","4","6","UseBulkAPI=True", "", "",

      "BulkPollingInterval", "Bulk Polling Interval", "String", "500", "",
      "The time interval in milliseconds between requests that check the availability of the bulk query response. The default value is 500 ms.", "false", "BulkAPI", "true", "", "5", "6", "UseBulkAPI=True", "", "",

      "BulkQueryTimeout", "Bulk Query Timeout", "String", "25", "",
      "The timeout in minutes for which the provider will wait for a bulk query response. The default value is 25 minutes.", "false", "BulkAPI", "true", "", "6", "6", "UseBulkAPI=True", "", "",

      "ContinueOnAlterException", "Continue On Alter Exception", "boolean", "false", "",
      "Whether you want to continue after a ALTER statement has failed.", "false", "", "true","","",  "99", "", "", "",

      "FilterScope", "Filter Scope", "String", "None", "None,Delegated,Everything,Mine,MineAndMyGroups,My_Territory,My_Team_Territory,Team",
      "Optional scope to limit the records returned from queries.", "false", "", "true",    "",    "",    "99", "", "", "",

      "FirewallPassword", "Firewall Password", "String", "", "",
      "A password used to authenticate to a proxy-based firewall.", "false", "Firewall", "true", "PASSWORD","5","25", "FirewallServer=NotEmpty", "", "",

      "FirewallPort", "Firewall Port", "int", "0", "",
      "The TCP port for a proxy-based firewall.", "false", "Firewall", "true","","3", "25", "FirewallServer=NotEmpty", "", "",

      "FirewallServer", "Firewall Server", "String", "", "",
      "The name or IP address of a proxy-based firewall.", "false", "Firewall", "true","","2", "25", "FirewallType=TUNNEL,SOCKS4,SOCKS5", "", "",

      "FirewallType", "Firewall Type", "String", "NONE", "NONE,TUNNEL,SOCKS4,SOCKS5",
      "The protocol used by a proxy-based firewall.", "false", "Firewall", "true", "", "1", "25", "", "", "",

      "FirewallUser", "Firewall User", "String", "", "",
      "The user name to use to authenticate with a proxy-based firewall.", "false", "Firewall", "true","","4", "25", "FirewallServer=NotEmpty", "", "",

      "IncludeMetadataDescription", "Include Metadata Description", "String", "NONE", "NONE,Columns,Tables,TablesAndColumns",
      "Set this property to a value other than NONE if you want to retrieve the descriptions for columns, tables or both of them from the Metadata API.", "false", "", "true",    "",    "",    "99", "", "", "",

      "Location", "Location", "String", "", "",
      "A path to the directory that contains the schema files defining tables, views, and stored procedures.", "false", "Schema", "true", "",    "1", "35", "", "", "DEFAULT FOLDERSELECTOR",

      "LoginURL", "Login URL", "String", "", "",
      "URL to the Salesforce server used for logging in.", "false", "Connection","true","","4", "2", "", "", "",

      "LogModules", "Log Modules", "String", "", "",
      "Core modules to be included in the log file.", "false", "Logging","true","", "6", "30","", "", "",

      "MaxRows", "Max Rows", "int", "-1", "",
      "Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.", "false", "", "true", "", "",  "99", "", "", "",

      "OAuthAccessTokenURL", "OAuth Access Token URL", "String", "", "",
      "The URL to retrieve the OAuth access token from.", "false", "OAuth", "true", "",    "26", "10", "AuthScheme=OAuth", "", "",

      "OAuthAuthorizationURL", "OAuth Authorization URL", "String", "", "",
      "The authorization URL for the OAuth service.", "false", "OAuth", "true","","25", "10", "AuthScheme=OAuth", "", "",

      "OAuthClientId", "OAuth Client Id", "String", "", "",
      "The client ID assigned when you register your application with an OAuth authorization server.", "true", "OAuth", "true","","3","10", "AuthScheme=OAuth", "", "OAUTHFIELD",

      "OAuthClientSecret", "OAuth Client Secret", "String", "", "",
      "The client secret assigned when you register your application with an OAuth authorization server.", "true", "OAuth", "true", "SENSITIVE","4", "10", "AuthScheme=OAuth",   "",    "OAUTHFIELD",

      "OAuthJWTCert", "OAuth JWT Cert", "String", "", "",
      "The JWT Certificate store.", "false", "JWT OAuth", "true", "SENSITIVE","1","11", "AuthScheme=Auto,OAuthJWT", "", "MULTILINE",

      "OAuthJWTCertPassword", "OAuth JWT Cert Password", "String", "", "",
      "The password for the OAuth JWT certificate.", "false", "JWT OAuth", "true", "PASSWORD","3","11", "AuthScheme=Auto,OAuthJWT", "", "",

      "OAuthJWTCertSubject", "OAuth JWT Cert Subject", "String", "*", "",
      "The subject of the OAuth JWT certificate.", "false", "JWT OAuth", "true","","4","11", "AuthScheme=Auto,OAuthJWT", "", "",

      "OAuthJWTCertType", "OAuth JWT Cert Type", "String", "USER", "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB",
      "The type of key store containing the JWT Certificate.", "false", "JWT OAuth", "true", "", "2", "11", "AuthScheme=Auto,OAuthJWT", "", "",

      "OAuthJWTIssuer", "OAuth JWT Issuer", "String", "", "",
      "The issuer of the Java Web Token.", "false", "JWT OAuth", "true", "",    "5", "11", "AuthScheme=Auto,OAuthJWT", "", "",

      "OAuthJWTSubject", "OAuth JWT Subject", "String", "", "",
      "The user subject for which the application is requesting delegated access.", "false", "JWT OAuth", "true","","6","11", "AuthScheme=Auto,OAuthJWT", "", "",

      "Other", "Other", "String", "", "",
      "These hidden properties are used only in specific use cases.", "false", "", "true", "",    "",   "99", "", "", "",

      "Password", "Password", "String", "", "",
      "The password used to authenticate the user.", "true", "Authentication", "true","PASSWORD","6","1", "AuthScheme=Basic", "", "",

      "ProxyAuthScheme", "Proxy Auth Scheme", "String", "BASIC", "BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY",
      "The authentication type to use to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "",    "4", "26", "ProxyAutoDetect=false", "", "",

      "ProxyAutoDetect", "Proxy Auto Detect", "boolean", "True", "",
      "This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.", "false", "Proxy", "true",  "",   "1", "26", "", "", "",

      "ProxyExceptions", "Proxy Exceptions", "String", "", "",
      "A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .", "false", "Proxy", "true", "",   "10", "26", "ProxyServer=NotEmpty", "", "",

      "ProxyPassword", "Proxy Password", "String", "", "",
      "A password to be used to authenticate to the ProxyServer proxy.", "false", "Proxy", "true", "PASSWORD",   "6", "26", "ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY", "", "",

      "ProxyPort", "Proxy Port", "int", "80", "",
      "The TCP port the ProxyServer proxy is running on.", "false", "Proxy", "true","","3", "26","ProxyServer=NotEmpty", "", "",

      "ProxyServer", "Proxy Server", "String", "", "",
      "The hostname or IP address of a proxy to route HTTP traffic through.", "false", "Proxy", "true","","2","26","ProxyAutoDetect=false", "", "",

      "ProxySSLType", "Proxy SSL Type", "String", "AUTO", "AUTO,ALWAYS,NEVER,TUNNEL",
      "The SSL type to use when connecting to the ProxyServer proxy.", "false", "Proxy", "true","","7","26", "ProxyServer=NotEmpty", "", "",

      "ProxyUser", "Proxy User", "String", "", "",
      "A user name to be used to authenticate to the ProxyServer proxy.", "false", "Proxy", "true","","5","26", "ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY", "", "",

      "PseudoColumns", "Pseudo Columns", "String", "", "",
      "This property indicates whether or not to include pseudo columns as columns to the table.", "false", "", "true","","",  "99","","","",

      "SecurityToken", "Security Token", "String", "", "",
      "The security token used to authenticate access to the Salesforce account.", "true", "Authentication", "true", "SENSITIVE", "7", "1", "AuthScheme=Basic",   "",    "ASTERIABASIC",

      "ServerSideAggregation", "Server Side Aggregation", "boolean", "true", "",
      "A boolean determining if server side aggregation should be used.", "false", "", "true", "", "", "99", "", "", "",

      "SessionTimeout", "Session Timeout", "String", "10", "",
      "The time in minutes for which a Salesforce login session is reused.", "false", "", "true","","",   "99","","","",

      "SkipFormulaFields", "Skip Formula Fields", "boolean", "false", "",
      "Set to true if formula fields should be skipped when listing columns.", "false", "",   "true","","",  "99","","","",

      "SSLServerCert", "SSL Server Cert", "String", "", "",
      "The certificate to be accepted from the server when connecting using TLS/SSL.", "false", "SSL", "true", "",    "11", "20", "", "", "MULTILINE",

      "SSOExchangeUrl", "SSO Exchange Url", "String", "", "",
      "The url used for consuming the SAML response and exchanging it with Salesforce specific credentials.", "false", "SSO", "true", "",   "11", "5", "", "", "",

      "SSOLoginURL", "SSO Login URL", "String", "", "",
      "The identity provider's login URL.", "false", "SSO", "true","","8", "5", "AuthScheme=ADFS,Okta,OneLogin,PingFederate", "", "",

      "SSOProperties", "SSO Properties", "String", "", "",
      "Additional properties required to connect to the identity provider in a semicolon-separated list.", "false", "SSO", "true","","10","5","AuthScheme=ADFS,Okta,OneLogin,PingFederate", "", "",

      "SupportEnhancedSQL", "Support Enhanced SQL", "boolean", "true", "",
      "This property enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.", "false", "", "true","","",  "99","","","",

      "Tables", "Tables", "String", "", "",
      "This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.", "false", "Schema", "true","","3","35", "", "", "",

      "Timeout", "Timeout", "int", "60", "",
      "The value in seconds until the timeout error is thrown, canceling the operation.", "false", "", "true","","",  "99", "", "", "ASTERIABASIC",

      "UseBulkAPI", "Use Bulk API", "boolean", "false", "",
      "Whether to use the synchronous SOAP API or the asynchronous Bulk API.", "false", "BulkAPI", "true", "", "1", "6", "", "", "",

      "UseDisplayNames", "Use Display Names", "boolean", "false", "",
      "Boolean determining if the display names for the columns should be used instead of the API names.", "false", "", "true",    "",    "",    "99", "", "", "",

      "User", "User", "String", "", "",
      "The Salesforce user account used to authenticate.", "true", "Authentication",   "true",    "",    "5", "1", "AuthScheme=Basic", "", "",

      "UseSandbox", "Use Sandbox", "boolean", "false", "",
      "A boolean determining if the connection should be made to a Salesforce sandbox account.", "true", "Authentication",   "true",    "",    "8", "1", "", "", "",

      "Views", "Views", "String", "", "",
      "Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.", "false", "Schema", "true","","4","35", "", "", "",

      "WaitForBulkResults", "Wait For Bulk Results", "boolean", "false", "",
      "Whether to wait for bulk results when using the asynchronous API. Only active when UseBulkAPI is true.", "false", "BulkAPI", "true", "","7","6","UseBulkAPI=True", "", "",

      "AutoCache", "Auto Cache", "boolean", "false", "",
      "", "false", "Caching","false","","1","40", "", "", "",

      "CacheConnection", "Cache Connection", "String", "", "",
      "", "false", "Caching","false","","5","40", "", "", "",

      "CacheDriver", "Cache Driver", "String", "", "",
      "", "false", "Caching","false","","3","40", "", "", "",

      "CacheLocation", "Cache Location", "String", "", "",
      "", "false", "Caching", "false", "","10","40", "", "", "FOLDERSELECTOR",

      "CacheMetadata", "Cache Metadata", "boolean", "false", "",
      "", "false", "Caching","false","","20","40", "", "", "",

      "CacheTolerance", "Cache Tolerance", "int", "600", "",
      "", "false", "Caching","false","","15","40", "", "", "",

      "CallbackURL", "Callback URL", "String", "http://localhost:33333", "",
      "", "false", "OAuth","false","","15","10", "AuthScheme=OAuth", "", "",

      "InitiateOAuth", "Initiate OAuth", "String", "OFF", "OFF,GETANDREFRESH,REFRESH",
      "", "false", "OAuth","false","","1","10", "AuthScheme=OAuth", "", "",

      "Logfile", "Logfile", "String", "", "",
      "", "false", "Logging", "false","","1","30", "", "", "FILESELECTOR",

      "MaxLogFileCount", "Max Log File Count", "int", "-1", "",
      "", "false", "Logging", "false", "", "11", "30", "Logfile=NotEmpty", "", "",

      "MaxLogFileSize", "Max Log File Size", "String", "100MB", "",
      "", "false", "Logging", "false", "", "10", "30", "Logfile=NotEmpty", "", "",

      "OAuthAccessToken", "OAuth Access Token", "String", "", "",
      "", "false", "OAuth",    "false", "SENSITIVE",   "5", "10", "InitiateOAuth=REFRESH,OFF", "true", "OAUTHREQ",

      "OAuthExpiresIn", "OAuth Expires In", "String", "", "",
      "", "false", "OAuth","false","","37","10", "AuthScheme=OAuth", "true", "",

      "OAuthRefreshToken", "OAuth Refresh Token", "String", "", "",
      "", "false", "OAuth",    "false",    "SENSITIVE","36","10",    "AuthScheme=OAuth",   "true",    "",

      "OAuthServerURL", "OAuth Server URL", "String", "", "",
      "", "false", "OAuth","false","","17","10", "AuthScheme=OAuth", "true", "",

      "OAuthSettingsLocation", "OAuth Settings Location", "String", "", "",
      "", "false", "OAuth", "false", "", "10", "10", "AuthScheme=OAuth", "", "FILESELECTOR",

      "OAuthTokenTimestamp", "OAuth Token Timestamp", "String", "", "",
      "", "false", "OAuth", "false", "", "40", "10", "AuthScheme=OAuth", "true", "",

      "OAuthVerifier", "OAuth Verifier", "String", "", "",
      "", "false", "OAuth",    "false", "SENSITIVE",   "30", "10", "AuthScheme=OAuth", "","",

      "Offline", "Offline", "boolean", "false", "",
      "", "false", "Caching","false","","16","40", "", "", "",

      "PoolIdleTimeout", "Pool Idle Timeout", "int", "60", "",
      "", "false", "", "false", "", "", "99", "UseConnectionPooling=true", "", "",

      "PoolMaxSize", "Pool Max Size", "int", "100", "",
      "", "false", "", "false", "", "", "99", "UseConnectionPooling=true", "", "",

      "PoolMinSize", "Pool Min Size", "int", "1", "",
      "", "false", "", "false", "", "", "99", "UseConnectionPooling=true", "", "",

      "PoolWaitTime", "Pool Wait Time", "int", "60", "",
      "", "false", "", "false", "", "", "99", "UseConnectionPooling=true", "", "",

      "Readonly", "Readonly", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "RTK", "RTK", "String", "", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "Verbosity", "Verbosity", "String", "1", "",
      "", "false", "Logging", "false", "", "5","30", "", "", "",

      "AccessToken", "Access Token", "String", "", "",
      "", "false","Connection","false","SENSITIVE","5","2","","","",

      "AggregateCompoundFields", "Aggregate Compound Fields", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "AllowLoadLocalInfile", "Allow Load Local Infile", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "AllowLocalInfile", "Allow Local Infile", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "AllowReadOnlyColumnsInUpdate", "Allow Read Only Columns In Update", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "AlwaysConvertCurrency", "Always Convert Currency", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "AlwaysNullable", "Always Nullable", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "BatchSize", "Batch Size", "int", "10000", "",
      "", "false", "BulkAPI","false","","8","6","","","",

      "BooleanAsBit", "Boolean As Bit", "boolean", "True", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "BooleanColumnSize", "Boolean Column Size", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "BulkAPIContentType", "Bulk API Content Type", "String", "", "",
      "", "false", "BulkAPI","false","","10","6","","","",

      "BulkAPIVersion", "Bulk API Version", "String", "v1", "v1,v2",
      "", "false", "", "false", "", "", "99", "", "", "",

      "CacheCommandTimeout", "Cache Command Timeout", "String", "300", "",
      "", "false", "Caching","false","","50","40", "", "", "",

      "CacheOptions", "Cache Options", "String", "", "",
      "", "false", "Caching","false","","53","40", "", "", "",

      "CacheSchema", "Cache Schema", "String", "", "",
      "", "false", "Caching","false","","25","40", "", "", "",

      "CacheStatusConnection", "Cache Status Connection", "String", "", "",
      "", "false", "Caching","false","","54","40", "", "", "",

      "CacheStatusProvider", "Cache Status Provider", "String", "", "",
      "", "false", "Caching","false","","55","40", "", "", "",

      "CacheTransactionSize", "Cache Transaction Size", "String", "", "",
      "", "false", "Caching","false","","56","40", "", "", "",

      "Charset", "Charset", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "CheckPromptMode", "Check Prompt Mode", "boolean", "True", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ChunkSize", "Chunk Size", "int", "100000", "",
      "", "false", "BulkAPI","false","","9","6","","","",

      "Class", "Class", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ClientCulture", "Client Culture", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ConnectTimeout", "Connect Timeout", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ContentBidiFormatStr", "Content Bidi Format Str", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ConvertDatetimeToGMT", "Convert Datetime To GMT", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "Culture", "Culture", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "Database", "Database", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DateStringFormat", "Date String Format", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DateTimeStringFormat", "Date Time String Format", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DbTable", "Db Table", "String", "", "",
      "", "false", "Spark", "false", "", "1", "51", "", "", "",

      "DefaultColumnSize", "Default Column Size", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DefaultDecimalPrecision", "Default Decimal Precision", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DefaultDecimalScale", "Default Decimal Scale", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DefaultTimestampScale", "Default Timestamp Scale", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "DisableIsDBGenerated", "Disable Is DB Generated", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "DisableTelemetry", "Disable Telemetry", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "Driver", "Driver", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EmptyDateValue", "Empty Date Value", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EnabledScriptTypes", "Enabled Script Types", "String", "", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "EnableLooseCriteriaEvaluation", "Enable Loose Criteria Evaluation", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EnableMultipeSyncs", "Enable Multipe Syncs", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EnableOrderAPI", "Enable Order API", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "EnablePowerBICriteriaModifier", "Enable Power BI Criteria Modifier", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EncAlgo", "Enc Algo", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EncIV", "Enc IV", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EncKey", "Enc Key", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "EncKeyLen", "Enc Key Len", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ExcludeEmbeddedSchemas", "Exclude Embedded Schemas", "String", "False", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ExecuteStoredProcForSchema", "Execute Stored Proc For Schema", "String", "True", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ExposeNonqueryable", "Expose Nonqueryable", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "GetLabelOnly", "Get Label Only", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "HideConnectionStringInLog", "Hide Connection String In Log", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "HideProperties", "Hide Properties", "String", "", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "IgnoreTypeErrors", "Ignore Type Errors", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "IgnoreTypes", "Ignore Types", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "IncludeSynonyms", "Include Synonyms", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "Jar", "Jar", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "JdbcDriverClassName", "Jdbc Driver Class Name", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "JdbcURL", "Jdbc URL", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "LogPrefix", "Log Prefix", "String", "", "",
      "", "false", "Logging", "false", "", "20", "30", "", "", "",

      "MaxBase64ColumnSize", "Max Base 64 Column Size", "int", "1", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "MaxKeyColumnSize", "Max Key Column Size", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "MaxPrecision", "Max Precision", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "MaxThreads", "Max Threads", "String", "5", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "MetadataBidiFormatStr", "Metadata Bidi Format Str", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "MinimumDateTime", "Minimum Date Time", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "OAuthEncryptKey", "OAuth Encrypt Key", "String", "", "",
      "", "false", "OAuth",    "false", "SENSITIVE",   "60", "10", "AuthScheme=OAuth", "", "",

      "OdaDriverClass", "Oda Driver Class", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "OdaJndiName", "Oda Jndi Name", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "OdaPassword", "Oda Password", "String", "", "",
      "", "false", "", "false", "PASSWORD", "", "", "", "", "",

      "OdaPropertyConfigId", "Oda Property Config Id", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "OdaURL", "Oda URL", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "OdaUser", "Oda User", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "OEMKey", "OEM Key", "String", "", "",
      "", "false", "", "false", "SENSITIVE", "", "", "", "", "",

      "PhantomTables", "Phantom Tables", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "PLI", "PLI", "String", "", "",
      "", "false", "", "false", "SENSITIVE", "", "", "", "", "",

      "PrecisionOverride", "Precision Override", "int", "-1", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "PreferredDateFormats", "Preferred Date Formats", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "PreloadDataLocation", "Preload Data Location", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "FILESELECTOR",

      "Prompt", "Prompt", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ProviderPermissions", "Provider Permissions", "String", "All", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "PWD", "PWD", "String", "", "",
      "", "false", "", "false", "PASSWORD", "", "", "", "", "",

      "Query", "Query", "String", "", "",
      "", "false", "Spark", "false", "", "2", "51", "", "", "",

      "QueryCache", "Query Cache", "String", "", "",
      "", "false", "Caching","false","","57","40", "", "", "",

      "QueryPassthrough", "Query Passthrough", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "RemarksReporting", "Remarks Reporting", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ReplaceInvalidDatesWithNull", "Replace Invalid Dates With Null", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ReplaceInvalidTypesWithNull", "Replace Invalid Types With Null", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ReplicateIgnoreDeletedErrors", "Replicate Ignore Deleted Errors", "boolean", "false", "",
      "", "false", "Caching","false","","58","40", "", "", "",

      "ReplicateInterval", "Replicate Interval", "String", "", "",
      "", "false", "Caching","false","","59","40", "", "", "",

      "ReplicateStartDate", "Replicate Start Date", "String", "", "",
      "", "false", "Caching","false","","60","40", "", "", "",

      "ReportBinaryType", "Report Binary Type", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "ReturnCatalog", "Return Catalog", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ReturnSchema", "Return Schema", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ReturnViewsAsTables", "Return Views As Tables", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ScaleOverride", "Scale Override", "int", "-1", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "SchemaCacheDuration", "Schema Cache Duration", "String", "3600", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "Scope", "Scope", "String", "", "",
      "", "false", "OAuth", "false", "", "16", "10", "AuthScheme=OAuth", "", "",

      "SelectMethod", "Select Method", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "SetBigStringTryClob", "Set Big String Try Clob", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "SSLCert", "SSL Cert", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "MULTILINE",

      "SSOTokenURL", "SSO Token URL", "String", "", "",
      "", "false", "SSO", "false", "", "11", "5", "", "", "",

      "StripCustomSuffix", "Strip Custom Suffix", "boolean", "false", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "SupportAccessLinkedMode", "Support Access Linked Mode", "boolean", "True", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "SupportNativeDataType", "Support Native Data Type", "boolean", "False", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "SupportsCatalogsInTableDefinitions", "Supports Catalogs In Table Definitions", "boolean", "False", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "SupportsSchemasInTableDefinitions", "Supports Schemas In Table Definitions", "boolean", "False", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "TemporaryDirectory", "Temporary Directory", "String", "", "",
      "", "false", "", "false", "", "", "99", "", "", "",

      "ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "TimeStringFormat", "Time String Format", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "TransactionAsBatch", "Transaction As Batch", "boolean", "false", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "UID", "UID", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "URL", "URL", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "UseCacheInAccessLinkedMode", "Use Cache In Access Linked Mode", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "UseInternalSecurityAPI", "Use Internal Security API", "boolean", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "UserDefinedViews", "User Defined Views", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "Username", "Username", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "UserViewsSchemaName", "User Views Schema Name", "String", "", "",
      "", "false", "", "false", "", "", "", "", "", "",

      "ValidateStoredProcedureParameters", "Validate Stored Procedure Parameters", "String", "False", "",
        "", "false", "", "false", "", "", "", "", "", ""
        };
  }
}
