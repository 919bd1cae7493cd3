package AlmeVio;

/**
 * The op of salesforceAuth and salesforceRefreshSession: OAuthTokenCommand reporting the expiry
 * the token endpoint gives.
 */
public class AuthOperation extends OAuthTokenCommand {
    public AuthOperation() {
        super(false);
    }
}
