package AlmeVio;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class SessionHelper {

  public static final String includeMetadataDescriptionKey = "IncludeMetadataDescription";
  
  /**
   * Copies connection properties into the output row. Later writes to the same key win, so the
   * order of steps matters.
   */
  public static void populateProperties(InputRecord inputs, OutputRow row) throws ConnectorException{
    ConnectionContext props = (ConnectionContext)inputs.getObject("connection");

    // restrict the enabled SSL protocols
    row.putValue("SSLEnabledProtocols", "0xFC0");

    // pass the `iterator` identifier
    row.putValue("iterator@key", inputs.getString("iterator@key"));
    
    // copy the connection credentials
    if (!ConnectorUtils.isBlank(props.get("authscheme")))
      row.putValue("authscheme", props.get("authscheme"));
    if (!ConnectorUtils.isBlank(props.get("user")))
    	  row.putValue("user", props.get("user"));
    if (!ConnectorUtils.isBlank(props.get("password")))
        row.putValue("password", props.get("password"));
    if (!ConnectorUtils.isBlank(props.get("securitytoken"))) {
        // A security token takes precedence over an access token, and either one is written under
        // "accesstoken".
        row.putValue("accesstoken", props.get("securitytoken"));
    } else if (!ConnectorUtils.isBlank(props.get("accesstoken"))) {
        row.putValue("accesstoken", props.get("accesstoken"));
    }
    if (!ConnectorUtils.isBlank(props.get("allornone")))
        row.putValue("allornone", props.get("allornone"));
    
    // set the login url to be parsed from the fields we have
    String loginUrl = "https://login.salesforce.com/services/Soap/c/33.0";    
    if (!ConnectorUtils.isBlank(props.get("loginurl"))) {
    	String tmpUrl = props.get("loginurl");
    	if (!tmpUrl.startsWith("https://"))
    		tmpUrl = "https://" + tmpUrl;
    	if (tmpUrl.endsWith(".com"))
    		tmpUrl = tmpUrl + "/services/Soap/c/" + (ConnectorUtils.isBlank(props.get("apiversion")) ? "33.0" : props.get("apiversion"));
    	loginUrl = tmpUrl;
    }
    else {     	
    	// pick the sandbox or production endpoint, with the API version if given
        if (!ConnectorUtils.isBlank(props.get("usesandbox")) && ConnectorUtils.parseBoolean(props.get("usesandbox"), false))
        	loginUrl = "https://test.salesforce.com/services/Soap/c/33.0";
    	if (!ConnectorUtils.isBlank(props.get("apiversion")))
    	{
    		String tmpUrl = props.get("apiversion");
    		String defPrefix = "https://login.salesforce.com/services/Soap/c/";
            if (!ConnectorUtils.isBlank(props.get("usesandbox")) && ConnectorUtils.parseBoolean(props.get("usesandbox"), false))
            	defPrefix = "https://test.salesforce.com/services/Soap/c/";
    		loginUrl = defPrefix + tmpUrl;
    	}	
    }
  	row.putValue("loginurl", loginUrl);
  	
    // place all the properties we conditionally load in here
    DescribeHelper.applyOptions(row, props);
    // An APIVersion set by applyOptions is not overwritten by the property.
    if (ConnectorUtils.isBlank(row.getValue("APIVersion")) && !ConnectorUtils.isBlank(props.get("APIVersion"))) {
      row.putValue("APIVersion", props.get("APIVersion"));
    }
    
    // check whether we need to actually exchange credentials or if there's an existing session
    // assume there is no session or existing session has timed out
    int timeoutValue = -1;
    // see if there is a session specified
    if (!ConnectorUtils.isBlank(props.get("_sfsession")) && !ConnectorUtils.isBlank(props.get("_sfserver"))) {
      // A stored session with no stored timeout counts as usable.
      timeoutValue = 1;
    }
    
    // if we have a session timeout for the current session, check to see if its still ok to use
    if (!ConnectorUtils.isBlank(props.get("_sessiontimeout"))) {
      Date timeNow = new Date();
      String strTimeSessionExpires = props.get("_sessiontimeout");
      Date timeSessionExpires = new Date();
      // The stored timeout is epoch milliseconds; Long.parseLong throws on non-numeric text. A
      // positive compareTo result means the expiry is still in the future.
      timeSessionExpires.setTime(Long.parseLong(strTimeSessionExpires));
  
      // if current time is before expiration time, then session is ok to use
      timeoutValue = timeSessionExpires.compareTo(timeNow);
    }
    
    // single sign-on properties, with whitespace removed from their names
    String sSsoProperties = props.get("ssoproperties");
    if (!ConnectorUtils.isBlank(sSsoProperties)) {
      Hashtable sProps = null;
      // Parse failures are ignored, so SSO properties may be applied only partly or not at all.
      try {
        sProps = DescribeHelper.parseProperties(sSsoProperties);
        
        Enumeration lPropEnum = sProps.keys();
        while (lPropEnum.hasMoreElements()) {
          String sProp = (String)lPropEnum.nextElement();
          String sPropValue = (String)sProps.get(sProp);
          sProp = ConnectorUtils.replaceAll(sProp, "\\s+", "");
          row.putValue(sProp, sPropValue);
        }
      }catch(Exception e) {
      }
    }
    if (!ConnectorUtils.isBlank(props.get("ssologinurl"))) row.putValue("ssologinurl", props.get("ssologinurl"));

    // SSOExchangeUrl takes precedence over ssotokenurl.
    String exchangeUrl = ConnectorUtils.firstNonBlank(props.get("SSOExchangeUrl"), props.get("ssotokenurl"));
    if (!ConnectorUtils.isBlank(exchangeUrl)) row.putValue("SSOExchangeUrl", exchangeUrl);

    // capture a new session if there is no usable one
    initiateSessionIfNeeded(timeoutValue, props, inputs, row);
    
    if (!ConnectorUtils.isBlank(props.get("_sfmetadataserver"))) row.putValue("metadataserverurl", props.get("_sfmetadataserver"));
    if (!ConnectorUtils.isBlank(props.get("_sfsession"))) row.putValue("sessionid", props.get("_sfsession"));
    if (!ConnectorUtils.isBlank(props.get("_sfserver"))) row.putValue("serverurl", props.get("_sfserver"));
    
    // if an access token has been specified, load that token
    if (!ConnectorUtils.isBlank(props.get("oauthaccesstoken"))) {
    	// An OAuth access token overrides any session id written above.
    	row.putValue("sessionid", props.get("oauthaccesstoken"));
    }
    // behavior for waiting for bulk api jobs to finish
    if (!ConnectorUtils.isBlank(props.get("WaitForBulkResults"))) {
    	row.putValue("WaitForBulkResults", props.get("WaitForBulkResults"));
    }
    String oauthServerUrl = props.get("oauthserverurl");
    if (!ConnectorUtils.isBlank(oauthServerUrl)) {
    	// Without a SOAP path, one is appended using apiversion (its default when unset).
    	if(!ConnectorUtils.containsPath(oauthServerUrl, "/services/soap", true)) { 
    		String slash = oauthServerUrl.endsWith("/") ? "" : "/";
    		oauthServerUrl += slash + "services/Soap/c/" + ((ConnectionConfig) props).getString("apiversion");
    	}
        row.putValue("serverurl", oauthServerUrl);
    }else if (!ConnectorUtils.isBlank(props.get("_persist_oauthserverurl"))) {
      // for persisting the server url but not using it
      row.putValue("_persist_oauthserverurl", props.get("_persist_oauthserverurl"));
    }
    if (!ConnectorUtils.isBlank(props.get("oauthrefreshtoken"))) {
    	row.putValue("refresh_token", props.get("oauthrefreshtoken"));
    }
    if (!ConnectorUtils.isBlank(props.get("_persist_oauthexpiresin"))) {
      row.putValue("_persist_oauthexpiresin", props.get("_persist_oauthexpiresin"));
    }
    
    // put OAuth 2.0 client id and secret
    if (!ConnectorUtils.isBlank(props.get("oauthclientid"))) {
    	row.putValue("consumer_key", props.get("oauthclientid"));
    	  row.putValue("oauth_client_id", props.get("oauthclientid"));
    }
    if (!ConnectorUtils.isBlank(props.get("oauthclientsecret"))) {
    	row.putValue("consumer_secret", props.get("oauthclientsecret"));
    	row.putValue("oauth_client_secret", props.get("oauthclientsecret"));
    }
    // The callback URL comes from the row first, then the property, then the JwtConfig default.
    row.putValue("callback_url", 
      ConnectorUtils.firstNonBlank(row.getValue("CallbackURL"),
      ConnectorUtils.firstNonBlank(props.get("CallbackURL"), JwtConfig.DEFAULT_CALLBACK_URL)));
    
    if (!ConnectorUtils.isBlank(props.get("_userconnection"))) {
    	row.putValue("_userconnection", props.get("_userconnection"));
    }
    
    if (!ConnectorUtils.isBlank(props.get("ArchiveMode"))) {
    	row.putValue("ArchiveMode", props.get("ArchiveMode"));
    }
    // the skipdeleted cache option turns on ArchiveMode
    if ((!ConnectorUtils.isBlank(props.get("CacheOptions"))) && 
    	(props.get("CacheOptions").toLowerCase().contains("skipdeleted"))) {
      // Forces ArchiveMode to "true" when skipdeleted is set, overriding the value copied above.
      row.putValue("ArchiveMode", "true");
    }
    if (!ConnectorUtils.isBlank(props.get("BulkPollingInterval"))) {
    	row.putValue("BulkPollingInterval", props.get("BulkPollingInterval"));
    }
    if (!ConnectorUtils.isBlank(props.get("BulkQueryTimeout"))) {
    	row.putValue("BulkQueryTimeout", props.get("BulkQueryTimeout"));
    }
    // allow the user to specify the bulk api page size
    if (!ConnectorUtils.isBlank(props.get("BulkPageSize"))) {
    	row.putValue("BulkPageSize", props.get("BulkPageSize"));
    }
    
    // strip custom suffix if specified
    if (!ConnectorUtils.isBlank(props.get("StripCustomSuffix"))) {
    	row.putValue("StripCustomSuffix", props.get("StripCustomSuffix"));
    }
    
    // use displayname as identifier
    if (!ConnectorUtils.isBlank(props.get("UseDisplayNames"))) {
    	row.putValue("UseDisplayNames", props.get("UseDisplayNames"));
    }
  
    // aggregate compound fields
    if (!ConnectorUtils.isBlank(props.get("AggregateCompoundFields"))) {
    	row.putValue("AggregateCompoundFields", props.get("AggregateCompoundFields"));
    }
    
    if (!ConnectorUtils.isBlank(props.get("MaxThreads"))) {
    	row.putValue("MaxThreads", props.get("MaxThreads"));
    }
    if (!ConnectorUtils.isBlank(props.get("BulkAPIConcurrencyMode"))) {
      row.putValue("BulkAPIConcurrencyMode", props.get("BulkAPIConcurrencyMode"));
    }

    // pass OAuthAuthorizationUrl and OAuthAccessTokenUrl unless already set
    if (ConnectorUtils.isBlank(row.getValue("OAuthAuthorizationUrl")) && !ConnectorUtils.isBlank(props.get("OAuthAuthorizationUrl"))) {
    	row.putValue("OAuthAuthorizationUrl", props.get("OAuthAuthorizationUrl"));
    }
    if (ConnectorUtils.isBlank(row.getValue("OAuthAccessTokenUrl")) && !ConnectorUtils.isBlank(props.get("OAuthAccessTokenUrl"))) {
    	row.putValue("OAuthAccessTokenUrl", props.get("OAuthAccessTokenUrl"));
    }
 
    // jwt parameters
    if (ConnectorUtils.equalsValue(row.getValue("AuthScheme"), "OAuthJWT")) {
      JwtConfig.applySettings(props, row);
      if (!ConnectorUtils.isBlank(props.get("HttpTestFile"))) {
        // freeze the JWT timestamps when testing against a file
        row.putValue("OAuthJWTExpiration", "0");
        row.putValue("OAuthJWTIssuedAt", "0");
      }
    }  
    
    row.putValue(includeMetadataDescriptionKey, 
    		ConnectorUtils.firstNonBlank(props.get(includeMetadataDescriptionKey), 
    		"NONE"));
  }
  
  /**
   * Returns true only when a new session was captured and stored. The session timeout defaults to
   * 10 when missing or not an integer. A timeoutValue of 0 tells that the service refused the session.
   */
  public static boolean initiateSessionIfNeeded(int timeoutValue, ApiConnection connection, InputRecord dummy, OutputRow row) throws ConnectorException {
    ConnectionContext sfConn = (ConnectionContext)connection;
    int sessionTimeout = 10;    
    if (!ConnectorUtils.isBlank(sfConn.get("sessiontimeout"))) {
      String sTimeout = sfConn.get("sessiontimeout");
      if (ConnectorUtils.isInteger(sTimeout)) sessionTimeout = ConnectorUtils.parseInt(sTimeout);
    }
    
    boolean sessionCaptured = false;
    // start a session only when none is usable and a user is set; a session the service refused (0)
    // is started again also where the driver keeps the OAuth tokens (InitiateOAuth, OFF by default)
    if (timeoutValue >= 1 || ConnectorUtils.isBlank(sfConn.get("user")) && (timeoutValue < 0 || ConnectorUtils.equalsValue(((ConnectionConfig) sfConn).getString("initiateOAuth"), "OFF")))
      return sessionCaptured;
    
    SessionCapture sc = new SessionCapture();
    sc.captureSession(dummy, row, sessionTimeout);
    // store the captured session on the connection
    sfConn.set("_sfsession", sc.sessionId);
    sfConn.set("_sfserver", sc.serverUrl);
    sfConn.set("_sessiontimeout", sc.capturedAt);
    sfConn.set("_sfmetadataserver", sc.metadataServerUrl);
    sessionCaptured = true;
    
    return sessionCaptured;
  }
  

  

}
