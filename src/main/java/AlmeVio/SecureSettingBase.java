/*
 * Abstract base for a named setting that lists sensitive key names and can hold a Logger owner.
 */
package AlmeVio;

abstract class SecureSettingBase {

	public static final String[] sensitiveKeys = new String[] { "password" ,"oauthverifier", "SecurityToken"};
	
	protected Logger owner;
	
	public abstract String getName();
	
	public void setOwner(Logger owner) {
		this.owner = owner;
	}

}
