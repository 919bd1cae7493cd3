/*
 * Requests an OAuth access token, stores it with the refresh token and expiry in the input row,
 * and emits that row once.
 */
package AlmeVio;

public class OAuthTokenCommand implements SchemaCreator2 {
	
	private final boolean fixedExpiry;

    public OAuthTokenCommand(boolean fixedExpiry) {
        this.fixedExpiry = fixedExpiry;
    }
	
	@Override
	public void execute(RequestContext context) throws ApiException {
		OAuthHelper helper = new OAuthHelper();
		
		String accessToken = helper.requestAccessToken(context);
		context.getInputRow().setValue("oauthaccesstoken", accessToken);
		context.getInputRow().setValue("oauthrefreshtoken", helper.getRefreshToken());
        String expiresIn = helper.getExpiresIn();
        // With fixedExpiry set, the helper's expiry is replaced by the string "300".
        if (fixedExpiry)
            expiresIn = "300";
        context.getInputRow().setValue("expiresin", expiresIn);
		
		context.emitRow();
	}
	
	@Override
	public String getDescription() {
		return null;
	}	
}
