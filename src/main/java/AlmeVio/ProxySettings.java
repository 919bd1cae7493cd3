/*
 * Holds proxy connection settings (server, port, user, password, authentication scheme, connection
 * type, domain, workstation, realm, principal, tunnel) and keeps the authorization string in step
 * with them. setUser and setPassword rebuild a Basic value through updateAuthorization, while
 * setScheme and setAuthorization clear or replace it. Static helpers read the Windows Internet
 * Settings registry values and test a host, port or scheme against a semicolon-separated bypass
 * list with '*' wildcards. ntlmAuthorization builds NTLM header values with NtlmAuthenticator from
 * the stored user, domain and password.
 */
package AlmeVio;

public class ProxySettings extends AbstractConfig{
	
	public String authorization = "";
	private String password = "";
	private int port = 80;
	private String server = "";
	private int connectionType = 0;
	private String user = "";
	/**
	 * Scheme codes as named by schemeName: 0 Basic (the default), 1 Digest, 2 Proprietary, 3 None,
	 * 4 NTLM, 5 Negotiate, 6 Automatic.
	 */
	private int scheme = 0;
	private String domain = "";
	private boolean autoDetect = false;
	private boolean preemptive = true;
	private String workstation = "";
	private String realm = "";
	private String principal = "";
	private boolean tunnel = false;
	
	public ProxySettings(){
	}

	
	public ProxySettings(String _server, int _port){
		this(_server, _port, "", "", 0, false);
	}
	
	public ProxySettings(String _server, int _port, String username, String password){
		this(_server, _port, username, password, 0, false);
	}
	
	/**
	 * Password is set before user, and each of those setters refreshes the Basic authorization, so
	 * once the user is stored the value reflects both; through the shorter constructors user and
	 * password are empty and the authorization stays empty.
	 */
	public ProxySettings(String _server, int _port, String _user, String _password, int _connectionType, boolean _autoDetect){
		this.setServer(_server);
		this.setPassword(_password);	
		this.setPort(_port);
		this.setConnectionType(_connectionType);
		this.setUser(_user);
		this.setAutoDetect(_autoDetect);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException	{
		return super.clone();		
	}
	


	public String getSchemeName()	{
		return schemeName(scheme);
	}
	
	public int getScheme() {
		return scheme;
	}
	
	public String getAuthorization(){
		return this.authorization;
	}
	
	
	
	public String getPassword(){
		return this.password;
	}
	
	public int getPort(){
		return this.port;
	}
	
	public String getServer(){
		return this.server;
	}
	
	public int getConnectionType(){
		return this.connectionType;
	}

	/**
	 * Connection type 0 with preferAutoDetect becomes 3; every other combination returns the
	 * stored type, e.g. type 1 stays 1 either way.
	 */
	public int getEffectiveType(boolean preferAutoDetect) {
	  if(this.connectionType == 0 && preferAutoDetect) {
      return 3;
    }
    return this.connectionType;
	}
	
	public String getUser(){
		return this.user;
	}
	
	public boolean isAutoDetect() {
		return this.autoDetect;
	}
	
	/**
	 * A change of scheme drops any built authorization, and moving to 3 (None) also drops the
	 * credentials; setting the same scheme again changes nothing else. The header is not rebuilt
	 * here, so returning to 0 needs a later setUser or setPassword to restore the Basic value.
	 */
	public void setScheme(int scheme) {
		if(this.scheme != scheme) {
			this.authorization = "";
	
			if(scheme == 3) {
				this.password = "";
				this.user = "";
			}
		}
	
		this.scheme = scheme;
	}
	
	/**
	 * Sets scheme 2 (Proprietary) directly rather than through setScheme, so user and password are
	 * kept; null becomes an empty string.
	 */
	public void setAuthorization(String authorization) {
		this.authorization = (authorization == null) ? "" : authorization;
		this.scheme = 2;
	}
	
	public void setPassword(String password){
		this.password = ByteUtil.decode(password);
		updateAuthorization();
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public void setServer(String server){
		this.server = (server == null) ? "" : server;	
	}
	
	public void setConnectionType(int connectionType){
		this.connectionType = connectionType;
	}
	
	public void setUser(String user){
		this.user = ByteUtil.decode(user);
		updateAuthorization();
	}
	
	public void setPreemptive(boolean preemptive) {
		this.preemptive = preemptive;
	}


	public void setDomain(String domain)
	{
  	  this.domain = domain;		
	}

    public String getDomain()
	{
 	  return this.domain;		
	}

	public void setWorkstation(String workstation)
	{
  	  this.workstation = workstation;		
	}

    public String getWorkstation()
	{
 	  return this.workstation;		
	}

	public void setRealm(String realm)
	{
  	  this.realm = realm;		
	}

    public String getRealm()
	{
 	  return this.realm;		
	}

	public void setPrincipal(String principal)
	{
  	  this.principal = principal;		
	}

    public String getPrincipal()
	{
 	  return this.principal;		
	}

	public void setTunnel(boolean tunnel)
	{
  	  this.tunnel = tunnel;		
	}

   public boolean isTunnel()
	{
		return this.tunnel;		
	}

	/**
	 * The platform check runs before the value is stored, for true and false alike, and the
	 * six-argument constructor reaches it on every call.
	 */
	public void setAutoDetect(boolean autoDetect){
		if(!ByteUtil.supportsProxyDetection(SystemUtil.platform)) {
			throw new DecodeException(702, "Automatic proxy detection functionality is not available in android.");
		}
		this.autoDetect = autoDetect;
	}
	
	
	/**
	 * The NTLM authorization an NtlmAuthenticator makes (NTLMv2): the negotiate message, or with the
	 * proxy's challenge ("NTLM ..." of its Proxy-Authenticate) the authenticate message. A user
	 * given as DOMAIN\\user names its domain.
	 */
	public String ntlmAuthorization(String challenge) {
		NtlmAuthenticator ntlm = new NtlmAuthenticator(null, this);
		ntlm.setLoginMode(2);
		ntlm.setPassword(this.password);
		if(this.user.contains("\\"))
			setDomain(this.user.substring(0, this.user.indexOf('\\')));
		// indexOf gives -1 when there is no backslash, so the +1 starts the substring at 0 and the
		// whole user is passed.
		ntlm.setCredentials(new Credentials(this.user.substring(this.user.indexOf('\\') + 1), this.domain, this.password));
		if(challenge == null) {
			ntlm.generateNegotiateMessage();
			return "NTLM " + new String(ntlm.getNegotiateToken(), java.nio.charset.StandardCharsets.US_ASCII);
		}
		// substring(5) drops the five characters of the leading "NTLM " before the token bytes are
		// handed over.
		ntlm.setChallengeToken(challenge.substring(5).trim().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		ntlm.generateAuthenticateMessage();
		return "NTLM " + new String(ntlm.getAuthenticateToken(), java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static String schemeName(int schemeValue){
		switch(schemeValue){
			case 0: return "Basic";
			case 1: return "Digest";
			case 2: return "Proprietary";
			case 3: return "None";
			case 4: return "NTLM";
			case 5: return "Negotiate";
			case 6: return "Automatic";
			default: return "";
		}
	}
	
	/**
	 * Outside Windows this returns false without reading; any failure while reading throws
	 * DecodeException with code 0 when throwWhenFound is set, and otherwise gives false.
	 */
	public static boolean readWindowsProxyEnabled(boolean throwWhenFound) throws DecodeException
	{
		if(!SystemUtil.isPlatform("windows")) return false;				
		try {
			return RegistryReader.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable").equals("1");
		}catch(Exception e) {
			if(throwWhenFound)
				throw new DecodeException(0, DecodeException.messageOf(e));
			else
				return false;
		}
	}
	
	/**
	 * Same pattern as readWindowsProxyEnabled, returning the raw ProxyServer string, or "" outside
	 * Windows or on a swallowed failure.
	 */
	public static String readWindowsProxyServer(boolean throwWhenFound) throws DecodeException
	{
		if(!SystemUtil.isPlatform("windows")) return "";				
		try {
			return RegistryReader.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
		}catch(Exception e) {
			if(throwWhenFound)
				throw new DecodeException(0, DecodeException.messageOf(e));
			else
				return "";
		}
	}

	/**
	 * Feeds the ProxyOverride registry value into matchesBypassList; any failure, and any
	 * non-Windows platform, gives false.
	 */
	public static boolean matchesWindowsProxyOverride(String host, int port, String scheme)
	{
		if(!SystemUtil.isPlatform("windows")) return false;				
		try {
			return matchesBypassList(RegistryReader.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride"), host, port, scheme);
		}catch(Exception e) {
			return false;
		}
	}
	
	public static boolean matchesBypassList(String proxyOverride, String host, int port, String scheme)
	{
		try {
			if(proxyOverride == null || proxyOverride.trim().length() == 0) return false;		
			String[]  override = proxyOverride.split(";");
			for(int i = 0; i < override.length; i++)
				override[i] = override[i].trim().toLowerCase();

			// A list of only separators such as ";;" splits into no entries, since split drops
			// trailing empty strings.
			if(override.length == 0) return false;		

			if(scheme != null && scheme.trim().length() > 0) {
				scheme = scheme.trim().toLowerCase();
				if(!scheme.endsWith("://"))
					scheme = scheme + "://";
				for(int i = 0; i < override.length; i++) {
					if(override[i].equals(scheme))  return true;
				}
			}

			if(port > 0) {
				for(int i = 0; i < override.length; i++) {
					// Port entries are bare numbers, e.g. port 8080 matches an entry "8080".
					if(override[i].equals(port + "")) return true;
				}
			}

			if(host != null && host.trim().length() > 0) {

				host = host.trim().toLowerCase();
		
				for(int i = 0; i < override.length; i++) {
					if(override[i].toLowerCase().equals(host))
						return true;

					// Only entries holding '*' reach the wildcard walk; plain entries were settled
					// by the equality test above.
					if(!override[i].contains("*"))
						continue;
									
					boolean matches = false;
					String sb = host;
					String pattern = override[i];
					while(sb.length() > 0 && pattern.length() > 0) {
						if(pattern == "*") {
							matches = true;
							break;
						}
						if(pattern.charAt(0) == '*') {							
							while(pattern.length() > 0 && pattern.charAt(0) == '*' )
								pattern = pattern.substring(1);
							if(pattern.length() == 0) {
								matches = true;
								break;
							}
							// Only the literal piece up to the next '*' is searched for, and its
							// first occurrence is taken, with no retry at later occurrences.
							int tail = pattern.indexOf("*");
							int pos = sb.indexOf(tail < 0 ? pattern : pattern.substring(0, tail));			
							if(pos < 0) {
								break;
							}
							sb = sb.substring(pos);
							continue;
						}
						int pos = pattern.indexOf("*");
						if(pos < 0) {
							matches = pattern.equals(sb);
							break;
						}
						if(sb.substring(0, pos).equals(pattern.substring(0, pos))) {
							sb = sb.substring(pos);
							pattern = pattern.substring(pos);
							continue;
						}
						break;
					}
					if(matches) 
						return true;
				}						
			}	
		
			return false;
		}catch(Exception e) {
			return false;
		}
	}

	  
	private void updateAuthorization() {
		  // The authorization is cleared when either the user or the password is empty; without a
		  // user the Basic case below leaves it empty.
		  if(this.user.length() == 0 || this.password.length() == 0) {
		  		this.authorization = "";
		  }
		
		  // Only scheme 0 builds a header, as "Basic " plus the encoded user:password; other
		  // schemes keep whatever authorization is left after the check above.
		  switch(this.scheme) {
		  	case 0:
		  		if(this.user.length() > 0)
		  			this.authorization = "Basic " + ByteUtil.encode(1, this.user + ":" + this.password);
		  		break;
		  	default:
		  		break;
		  }
	}
}
