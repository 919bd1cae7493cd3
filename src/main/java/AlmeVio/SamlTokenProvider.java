package AlmeVio;

public class SamlTokenProvider extends OAuthTokenProvider {
	private RequestContext request;

	/**
	 * Derived class implementation of the load method. Uses the base class logic but adds the requested token type to the request parameters.
	 */
	public DatabaseObject load(RequestContext request) throws ApiException {
		// Kept so that getAudience can read the Resource setting, which means getAudience depends
		// on load having run first.
		this.request = request;
		DatabaseObject tdo = super.load(request);
		// This is set after the base class has built the object, so it is added on top of the base
		// request parameters.
		tdo.set("param:requested_token_type", "urn:ietf:params:oauth:token-type:saml2");
		return tdo;
	}

	/**
	 * Derived class implementation of the getAudience method. Returns the Resource setting of the request.
	 * 
	 * @return The Audience of the token request, or null if it cannot be read.
	 */
	public String getAudience() {
		String resource_uri_component = null;
		try {
			// An ApiException is swallowed here, so a missing or unreadable Resource setting gives
			// a null audience.
			resource_uri_component = request.getSetting("Resource");
		} catch (ApiException e) {
		}
		return resource_uri_component;
	}
}
