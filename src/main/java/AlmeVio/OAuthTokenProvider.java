package AlmeVio;

/**
 * Builds the request of an OAuth token exchange at the SSOExchangeUrl: the token the identity
 * provider issued (input subject_token; else the session's token) is traded for one of the
 * service, for the audience getAudience names. The request row holds "url" and one "param:"
 * attribute per form field; subclasses add fields (SamlTokenProvider asks for a SAML token).
 */
public class OAuthTokenProvider {
    public DatabaseObject load(RequestContext request) throws ApiException {
        DatabaseObject row = new DatabaseObject();
        row.putValue("url", request.getValue("SSOExchangeUrl"));
        row.putValue("param:grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
        row.putValue("param:subject_token", PlatformUtils.firstNonBlank(request.getValue("subject_token"), request.getValue("sessionid")));
        row.putValue("param:subject_token_type", "urn:ietf:params:oauth:token-type:access_token");
        row.putValue("param:client_id", PlatformUtils.firstNonBlank(request.getValue("oauth_client_id"), request.getValue("consumer_key")));
        if (!PlatformUtils.isBlank(getAudience())) {
            row.putValue("param:audience", getAudience());
        }
        return row;
    }

    /**
     * The audience of the token asked for; none by default.
     */
    public String getAudience() {
        return null;
    }
}
