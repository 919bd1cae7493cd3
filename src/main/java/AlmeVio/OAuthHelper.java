package AlmeVio;

import java.util.Map;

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

    public String requestAccessToken(RequestContext context) throws ApiException {
        StringBuilder form = new StringBuilder();
        String clientId = PlatformUtils.firstNonBlank(context.getValue("oauth_client_id"), context.getValue("consumer_key"));
        String secret = PlatformUtils.firstNonBlank(context.getValue("oauth_client_secret"), context.getValue("consumer_secret"));
        if ("salesforceRefreshSession".equalsIgnoreCase(context.getValue("operationname"))) {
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
}
