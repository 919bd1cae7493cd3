package AlmeVio;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

/**
 * Gets an OAuth access token from the token endpoint (OAuthAccessTokenUrl; the service's own by
 * default). The grant is refresh_token for salesforceRefreshSession, password for GrantType
 * PASSWORD, else authorization_code with the Verifier that the authorization URL's callback got.
 * The answer's scope, instance_url (also as OAuthServerUrl), id, issued_at and signature are
 * put on the context's row; the refresh token and the expiry are kept for the getters.
 */
public class OAuthHelper {
    public static final String DEFAULT_TOKEN_URL = "https://login.salesforce.com/services/oauth2/token";
    private String refreshToken;
    private String expiresIn;
    /**
     * The grant of a connection's own sign-in (signIn): refresh_token, or an assertion grant with
     * its assertion; null for the procedures.
     */
    private String grant;
    private String assertion;

    public String requestAccessToken(RequestContext context) throws ApiException {
        StringBuilder form = new StringBuilder();
        String clientId = PlatformUtils.firstNonBlank(context.getValue("oauth_client_id"), context.getValue("consumer_key"));
        String secret = PlatformUtils.firstNonBlank(context.getValue("oauth_client_secret"), context.getValue("consumer_secret"));
        if (assertion != null) {
            add(form, "grant_type", grant);
            add(form, "assertion", assertion);
        } else if ("refresh_token".equals(grant) || "salesforceRefreshSession".equalsIgnoreCase(context.getValue("operationname"))) {
            if (PlatformUtils.isBlank(context.getValue("refresh_token"))) {
                throw new ApiException("OAuthException", "The 'OAuthRefreshToken' input attribute must be specified.");
            }
            add(form, "grant_type", "refresh_token");
            add(form, "refresh_token", context.getValue("refresh_token"));
        } else if ("PASSWORD".equalsIgnoreCase(context.getValue("granttype"))) {
            add(form, "grant_type", "password");
            add(form, "username", context.getValue("user"));
            add(form, "password", PlatformUtils.valueOrDefault(context.getValue("password"), "") + PlatformUtils.valueOrDefault(context.getValue("accesstoken"), ""));
        } else {
            if (PlatformUtils.isBlank(context.getValue("verifier"))) {
                throw new ApiException("OAuthException", "The 'Verifier' input attribute must be specified: open the URL GetOAuthAuthorizationUrl gives and take the code its callback receives.");
            }
            add(form, "grant_type", "authorization_code");
            add(form, "code", context.getValue("verifier"));
            add(form, "redirect_uri", PlatformUtils.firstNonBlank(context.getValue("callbackurl"), context.getValue("callback_url")));
            if (context.getObject("connection") instanceof PkceSettings) {
                add(form, "code_verifier", ((PkceSettings) context.getObject("connection")).getCodeVerifier());
            }
        }
        add(form, "client_id", clientId);
        add(form, "client_secret", secret);
        HttpRequest request = new HttpRequest(context);
        request.setUrl(PlatformUtils.firstNonBlank(context.getValue("OAuthAccessTokenUrl"), DEFAULT_TOKEN_URL));
        request.setContentType("application/x-www-form-urlencoded");
        request.setHeader("Accept", "application/json");
        request.getMaskedParams().add("client_secret");
        request.getMaskedParams().add("refresh_token");
        String answer = request.send(form.toString());
        Map<String, Object> token;
        try {
            token = (Map<String, Object>) MetadataExtractor.parseJson(answer);
        } catch (ApiException | ClassCastException e) {
            throw new ApiException("OAuthException", "The token endpoint gave no JSON answer (HTTP " + request.statusCode + ").");
        }
        String accessToken = (String) token.get("access_token");
        if (request.statusCode >= 300 || PlatformUtils.isBlank(accessToken)) {
            throw new ApiException("OAuthException", "Failed to get an OAuth access token: "
                    + PlatformUtils.firstNonBlank((String) token.get("error_description"), (String) token.get("error")));
        }
        refreshToken = (String) token.get("refresh_token");
        expiresIn = (String) token.get("expires_in");
        DatabaseObject row = context.getInputRow();
        String[] names = { "scope", "instance_url", "id", "issued_at", "signature" };
        for (String name : names) {
            row.putValue(name, (String) token.get(name));
        }
        row.putValue("oauthserverurl", (String) token.get("instance_url"));
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The lifetime the endpoint gave, in seconds; null when it gave none.
     */
    public String getExpiresIn() {
        return expiresIn;
    }

    private static void add(StringBuilder form, String name, String value) throws ApiException {
        if (!PlatformUtils.isBlank(value)) {
            form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(new UrlEncoder().encode(value));
        }
    }

    /**
     * Signs a connection in where its AuthScheme leads (SalesforceConnector.login), at the token
     * endpoint: OAuth with InitiateOAuth REFRESH or GETANDREFRESH takes the tokens kept at
     * OAuthSettingsLocation (refreshing them once the service refused the kept access token), else
     * refreshes OAuthRefreshToken and keeps the new tokens there;
     * OAuthJWT sends a JWT bearer assertion signed with the key of OAuthJWTCert; the scheme of an
     * identity provider (SsoSupport) signs the user in at its login URL and trades its token at
     * SSOExchangeUrl for the SAML assertion of the SAML bearer grant. The access token and the
     * instance URL are kept on the connection as OAuthAccessToken and OAuthServerURL, which
     * SessionHelper hands to the later operations. Returns the session id and the SOAP server URL;
     * null for a scheme that signs in otherwise.
     */
    public String[] signIn(RequestContext context) throws ApiException {
        ConnectionInfo conn = (ConnectionInfo) context.getObject("connection");
        String scheme = conn.get("AuthScheme");
        // the session capture runs before SessionHelper has put these on the row
        String[][] names = { { "oauth_client_id", "OAuthClientId" }, { "oauth_client_secret", "OAuthClientSecret" },
                { "OAuthAccessTokenUrl", "OAuthAccessTokenUrl" }, { "refresh_token", "OAuthRefreshToken" },
                { "OAuthAuthorizationUrl", "OAuthAuthorizationUrl" }, { "callback_url", "CallbackURL" } };
        for (String[] name : names) {
            if (PlatformUtils.isBlank(context.getValue(name[0])) && !PlatformUtils.isBlank(conn.get(name[1]))) {
                context.getInputRow().putValue(name[0], conn.get(name[1]));
            }
        }
        SettingsStore store = null;
        Properties kept = new Properties();
        try {
            if (PlatformUtils.equalsIgnoreCase(scheme, "OAuthJWT")) {
                grant = "urn:ietf:params:oauth:grant-type:jwt-bearer";
                assertion = jwt(conn, PlatformUtils.firstNonBlank(context.getValue("OAuthAccessTokenUrl"), DEFAULT_TOKEN_URL));
            } else if (PlatformUtils.equalsIgnoreCase(scheme, "OAuth")) {
                String initiate = conn.getString("InitiateOAuth");
                if (!PlatformUtils.equalsIgnoreCase(initiate, "REFRESH") && !PlatformUtils.equalsIgnoreCase(initiate, "GETANDREFRESH")) {
                    return null;
                }
                String location = conn.getString("OAuthSettingsLocation");
                location = location.replace("%APPDATA%", PlatformUtils.valueOrDefault(System.getenv("APPDATA"), System.getProperty("user.home")));
                store = SettingsStore.open(conn, location);
                kept.load(new StringReader(store.getValue(conn.get("user"))));
                // the kept token is refreshed when it is the session the call signing in again sent (the service refused it)
                if (!PlatformUtils.isBlank(kept.getProperty("OAuthAccessToken")) && !PlatformUtils.isBlank(kept.getProperty("OAuthServerURL"))
                        && !kept.getProperty("OAuthAccessToken").equals(context.getValue("sessionid"))) {
                    conn.set("OAuthRefreshToken", kept.getProperty("OAuthRefreshToken"));
                    return keep(conn, kept.getProperty("OAuthAccessToken"), kept.getProperty("OAuthServerURL"));
                }
                grant = "refresh_token";
                if (!PlatformUtils.isBlank(kept.getProperty("OAuthRefreshToken"))) {
                    context.getInputRow().putValue("refresh_token", kept.getProperty("OAuthRefreshToken"));
                } else if (PlatformUtils.isBlank(context.getValue("refresh_token")) && PlatformUtils.equalsIgnoreCase(initiate, "GETANDREFRESH")) {
                    grant = null;
                    context.getInputRow().putValue("verifier", awaitCode(context, conn));
                }
            } else if (SsoSupport.detectProvider(conn) != SsoProvider.NONE) {
                grant = "urn:ietf:params:oauth:grant-type:saml2-bearer";
                assertion = samlAssertion(context, conn);
            } else {
                return null;
            }
            String accessToken = requestAccessToken(context);
            String[] session = keep(conn, accessToken, context.getInputRow().getValue("oauthserverurl"));
            if (store != null) {
                kept.setProperty("OAuthAccessToken", accessToken);
                kept.setProperty("OAuthRefreshToken", PlatformUtils.firstNonBlank(refreshToken, context.getValue("refresh_token")));
                kept.setProperty("OAuthServerURL", conn.get("OAuthServerURL"));
                kept.setProperty("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
                kept.setProperty("OAuthExpiresIn", PlatformUtils.valueOrDefault(expiresIn, "-1"));
                StringWriter text = new StringWriter();
                kept.store(text, null);
                store.storeValue(conn.get("user"), text.toString());
            }
            return session;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("OAuthException", "Unable to sign in: " + PlatformUtils.errorMessage(e));
        }
    }

    private static String[] keep(ConnectionInfo conn, String accessToken, String instanceUrl) {
        conn.set("OAuthAccessToken", accessToken);
        conn.set("OAuthServerURL", instanceUrl);
        return new String[] { accessToken, instanceUrl + (instanceUrl.endsWith("/") ? "" : "/") + "services/Soap/c/" + conn.getString("APIVersion") };
    }

    /**
     * A JWT bearer assertion: the app (OAuthJWTIssuer) asks for the user OAuthJWTSubject, for the
     * audience of the token endpoint's host, for five minutes; signed RS256 with the PEM private
     * key of OAuthJWTCert (OAuthJWTCertType PEMKEY_FILE or PEMKEY_BLOB).
     */
    private static String jwt(ConnectionInfo conn, String tokenUrl) throws Exception {
        URI uri = new URI(tokenUrl);
        String claims = "{\"iss\":\"" + PlatformUtils.firstNonBlank(conn.get("OAuthJWTIssuer"), conn.get("OAuthClientId"))
                + "\",\"sub\":\"" + PlatformUtils.firstNonBlank(conn.get("OAuthJWTSubject"), conn.get("user"))
                + "\",\"aud\":\"" + uri.getScheme() + "://" + uri.getRawAuthority()
                + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 300) + "}";
        String type = conn.getString("OAuthJWTCertType");
        String pem;
        if (PlatformUtils.equalsIgnoreCase(type, "PEMKEY_FILE")) {
            pem = PlatformUtils.readFile(conn.get("OAuthJWTCert"));
        } else if (PlatformUtils.equalsIgnoreCase(type, "PEMKEY_BLOB")) {
            pem = conn.get("OAuthJWTCert");
        } else {
            throw new ApiException("OAuthException", "The OAuthJWTCertType " + type + " is not supported: give a PEM private key (PEMKEY_FILE or PEMKEY_BLOB).");
        }
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        String signed = PlatformUtils.encodeBytes(PlatformUtils.toBytes("{\"alg\":\"RS256\"}")) + "."
                + PlatformUtils.encodeBytes(PlatformUtils.toBytes(claims));
        rs256.update(PlatformUtils.toBytes(signed));
        return signed + "." + PlatformUtils.encodeBytes(rs256.sign());
    }

    /**
     * The SAML assertion of an identity provider for the user: signs in at the provider's login
     * URL, then trades the provider's token at SSOExchangeUrl (SamlTokenProvider's request).
     */
    private static String samlAssertion(RequestContext context, ConnectionInfo conn) throws Exception {
        HttpRequest login = new HttpRequest(context);
        login.setUrl(SsoSupport.getLoginUrl(conn, SsoSupport.detectProvider(conn)));
        login.setContentType("application/x-www-form-urlencoded");
        login.getMaskedParams().add("password");
        String idpToken = tokenOf(login, "username=" + SsoSupport.encodeValue(SsoSupport.getUserName(conn)) + "&password="
                + SsoSupport.encodeValue(SsoSupport.getPassword(conn)), Messages.SSO_LOGIN_FAILED);
        if (PlatformUtils.isBlank(context.getValue("SSOExchangeUrl"))) {
            throw new ApiException("LoginException", Messages.SSO_TOKEN_ENDPOINT_REQUIRED);
        }
        context.getInputRow().putValue("subject_token", idpToken);
        DatabaseObject request = new SamlTokenProvider().load(context);
        StringBuilder form = new StringBuilder();
        for (String name : request.getNames("param:*")) {
            add(form, name.substring("param:".length()), request.getValue(name));
        }
        HttpRequest exchange = new HttpRequest(context);
        exchange.setUrl(request.getValue("url"));
        exchange.setContentType("application/x-www-form-urlencoded");
        return tokenOf(exchange, form.toString(), Messages.SAML_ASSERTION_FAILED);
    }

    /**
     * The code of the authorization-code flow: the user opens the authorization URL (a browser is
     * started where there is a desktop; the log names the URL), signs in, and the service sends the
     * browser to CallbackURL, where this waits for it (Timeout seconds, 60 by default).
     */
    private static String awaitCode(RequestContext context, ConnectionInfo conn) throws Exception {
        String url = GetUserAuthUrlOperation.authorizationUrl(context);
        URI callback = new URI(PlatformUtils.firstNonBlank(context.getValue("callback_url"), JwtConfig.DEFAULT_CALLBACK_URL));
        java.util.concurrent.CompletableFuture<String> code = new java.util.concurrent.CompletableFuture<String>();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(callback.getHost(), callback.getPort() < 0 ? 80 : callback.getPort()), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new java.util.HashMap<String, String>();
            for (String pair : PlatformUtils.valueOrDefault(exchange.getRequestURI().getRawQuery(), "").split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, Math.max(eq, 0)), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            byte[] page = PlatformUtils.toBytes("The sign-in is done: this window may be closed.");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            if (query.get("code") != null) {
                code.complete(query.get("code"));
            } else {
                code.completeExceptionally(new ApiException("OAuthException", "The authorization failed: "
                        + PlatformUtils.firstNonBlank(query.get("error_description"), query.get("error"))));
            }
        });
        server.start();
        try {
            conn.log("Open the authorization URL in a browser and sign in: " + url, 1);
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(new URI(url));
            }
            return code.get(conn.getInt("Timeout", 60), java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        } finally {
            server.stop(0);
        }
    }

    /**
     * The access_token of a JSON answer to a form; else the message with the answer's error.
     */
    private static String tokenOf(HttpRequest request, String form, String message) throws ApiException {
        request.setHeader("Accept", "application/json");
        String answer = request.send(form);
        Object token = null;
        try {
            token = ((Map<String, Object>) MetadataExtractor.parseJson(answer)).get("access_token");
        } catch (ApiException | ClassCastException e) {
        }
        if (request.statusCode >= 300 || PlatformUtils.isBlank(token)) {
            throw new ApiException("LoginException", PlatformUtils.formatMessage(message, answer));
        }
        return (String) token;
    }
}
