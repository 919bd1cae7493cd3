package AlmeVio;

/**
 * The op salesforceGetUserAuthorizationURL: builds the URL (output Url) at which the user grants
 * the app access, from OAuthAuthorizationUrl (the service's own by default), the app's client id,
 * CallbackUrl, the PKCE challenge, Scope and State. Grant_Type Implicit asks for the token itself in the callback,
 * else for a code that GetOAuthAccessToken takes as its Verifier. No request is sent.
 */
public class GetUserAuthUrlOperation implements SchemaCreator2 {
    public static final String DEFAULT_AUTHORIZATION_URL = "https://login.salesforce.com/services/oauth2/authorize";

    public void execute(RequestContext context) throws ApiException {
        DatabaseObject row = context.getCurrentRow();
        row.putValue("Url", authorizationUrl(context));
        context.acceptRow();
    }

    static String authorizationUrl(RequestContext context) throws ApiException {
        UrlEncoder encoder = new UrlEncoder();
        StringBuilder url = new StringBuilder(PlatformUtils.firstNonBlank(context.getValue("OAuthAuthorizationUrl"), DEFAULT_AUTHORIZATION_URL));
        url.append(url.indexOf("?") < 0 ? '?' : '&').append("response_type=")
                .append(PlatformUtils.equalsIgnoreCase(context.getValue("grant_type"), "implicit") ? "token" : "code");
        url.append("&client_id=").append(encoder.encode(PlatformUtils.firstNonBlank(context.getValue("oauth_client_id"), context.getValue("consumer_key"))));
        url.append("&redirect_uri=").append(encoder.encode(PlatformUtils.firstNonBlank(context.getValue("callbackurl"), context.getValue("callback_url"))));
        Object connection = context.getObject("connection");
        if (url.indexOf("response_type=code") >= 0 && connection instanceof PkceSettings) {
            // the code flow's PKCE challenge; GetOAuthAccessToken sends its verifier
            url.append("&code_challenge=").append(encoder.encode(PkceUtil.computeChallenge((PkceSettings) connection)))
                    .append("&code_challenge_method=").append(PkceUtil.getMethodName((PkceSettings) connection));
        }
        String[] optional = { "scope", "state" };
        for (String name : optional) {
            if (!PlatformUtils.isBlank(context.getValue(name))) {
                url.append('&').append(name).append('=').append(encoder.encode(context.getValue(name)));
            }
        }
        return url.toString();
    }
}
